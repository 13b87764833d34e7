// Stand-in for the MPAndroidChart library (not served here): the legend; this stand-in draws
// none, the callers keep it disabled.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
