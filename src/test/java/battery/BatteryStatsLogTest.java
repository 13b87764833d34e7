/*
 * Checks BatteryStatsLog's static state directly: the history window sliding by one sample, max
 * and min tracking that skips zero currents, and clearSamples resetting both.
 */
package battery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class BatteryStatsLogTest {

    @Test
    public void historyKeepsTheLatest600SamplesAndMaxMinSkipUnmeasuredCurrents() {
        BatteryStatsLog.initialize();
        // 601 samples into 600 slots: sample 1 is dropped, so the oldest left is 2 and the newest
        // 601.
        for (int i = 1; i <= 601; i++) {
            BatteryStatsLog.addSample(i);
        }
        List history = BatteryStatsLog.getCurrentHistory();
        assertEquals(600, history.size());
        assertEquals(2, history.get(0));
        assertEquals(601, history.get(599));

        int[] currents = {800, 1200, 0, 900};
        for (int current : currents) {
            // The 0 reading leaves max and min alone, so min stays 800 instead of 0, while the
            // latest current still becomes 900.
            new BatteryStatsLog(true, false, 1, 50, 300, current, 0, "", "");
        }
        assertEquals(900, BatteryStatsLog.getCurrent());
        assertEquals(1200, BatteryStatsLog.getMaxCurrent());
        assertEquals(800, BatteryStatsLog.getMinCurrent());

        BatteryStatsLog.clearSamples();
        assertEquals(Collections.nCopies(600, 0), BatteryStatsLog.getCurrentHistory());
        assertEquals(0, BatteryStatsLog.getMaxCurrent());
        assertEquals(0, BatteryStatsLog.getMinCurrent());
    }
}
