// Stand-in for the MPAndroidChart library (not served here).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    void clear();

    boolean addEntry(Entry entry);

    int getEntryCount();
}
