package battery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The latest battery reading and the current history, shared in the process: BatteryService writes
 * them once a second from its own thread and MainActivity reads them on the main thread. Creating
 * an instance stores its reading as the latest one.
 */
public class BatteryStatsLog {

    /** One sample a second: the chart's 10 minute range shows them all, its 60 s range the last 60. */
    private static final int HISTORY_SIZE = 600;

    private static final List<Integer> currentHistory = new ArrayList<>(Collections.nCopies(HISTORY_SIZE, 0));
    private static boolean initialized;
    private static volatile boolean charging, full;
    private static volatile int plugged, level, temperature, current, cpuTemperature;
    /** 0 means that no current has been measured in this session. */
    private static volatile int maxCurrent, minCurrent;
    private static volatile String ramUsage = "", levelChangedTime = "";

    public BatteryStatsLog(boolean isCharging, boolean isFull, int plugged, int level, int temperature, int current, int cpuTemperature, String ramUsage, String levelChangedTime) {
        BatteryStatsLog.charging = isCharging;
        BatteryStatsLog.full = isFull;
        BatteryStatsLog.plugged = plugged;
        BatteryStatsLog.level = level;
        BatteryStatsLog.temperature = temperature;
        BatteryStatsLog.current = current;
        BatteryStatsLog.cpuTemperature = cpuTemperature;
        BatteryStatsLog.ramUsage = ramUsage;
        BatteryStatsLog.levelChangedTime = levelChangedTime;
        if (current != 0) {
            synchronized (currentHistory) {
                if (maxCurrent == 0 || current > maxCurrent) {
                    maxCurrent = current;
                }
                if (minCurrent == 0 || current < minCurrent) {
                    minCurrent = current;
                }
            }
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize() {
        clearSamples();
        initialized = true;
    }

    /** A new service run starts with an empty history. */
    public static void start() {
        clearSamples();
    }

    /** Adds this second's sample and drops the oldest, so the history always holds 600. */
    public static void addSample(int sample) {
        synchronized (currentHistory) {
            currentHistory.remove(0);
            currentHistory.add(sample);
        }
    }

    /** A new session: the history back to zeros, max and min not measured. */
    public static void clearSamples() {
        synchronized (currentHistory) {
            Collections.fill(currentHistory, 0);
            maxCurrent = 0;
            minCurrent = 0;
        }
    }

    /** A copy, oldest sample first, so the caller can walk it while samples are added. */
    public static List getCurrentHistory() {
        synchronized (currentHistory) {
            return new ArrayList<>(currentHistory);
        }
    }

    public static boolean isCharging() {
        return charging;
    }

    public static boolean isFull() {
        return full;
    }

    public static int getPlugged() {
        return plugged;
    }

    public static int getLevel() {
        return level;
    }

    public static int getTemperature() {
        return temperature;
    }

    public static int getCurrent() {
        return current;
    }

    public static int getMaxCurrent() {
        return maxCurrent;
    }

    public static int getMinCurrent() {
        return minCurrent;
    }

    public static int getCpuTemperature() {
        return cpuTemperature;
    }

    public static String getRamUsage() {
        return ramUsage;
    }

    public static String getLevelChangedTime() {
        return levelChangedTime;
    }
}
