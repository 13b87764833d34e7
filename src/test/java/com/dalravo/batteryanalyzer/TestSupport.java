/*
 * Shared helpers for the Robolectric tests: battery posts the platform's battery state, reset puts
 * the static fields of BatteryService and BatteryStatsLog back to the values a new process starts
 * with, stopThreads ends loops a test left running, and call, get and set reach private members by
 * reflection. Static state lives as long as the test process, so a test class that starts the
 * activity calls reset before each test and stopThreads after it, or one test's readings and
 * threads leak into the next.
 */
package com.dalravo.batteryanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.dalravo.batteryanalyzer.activity.MainActivity;
import com.dalravo.batteryanalyzer.service.BatteryService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import battery.BatteryStatsLog;

/** What the tests share: Android's part (the battery) and the process state that one test leaves. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The sticky battery broadcast and the current, as the platform gives them. */
    public static void battery(int level, int status, int plugged, int temperature, int current) {
        // Sticky, so whoever later asks for the battery intent gets these extras; voltage, health
        // and technology are fixed at 4200, GOOD and Li-ion.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        // CURRENT_NOW is a BatteryManager property rather than an extra, so it is set on the
        // shadow separately.
        shadowOf(app().getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, current);
    }

    /** A fresh process: the static state of the service and the log as the app starts with them. */
    public static void reset() {
        // Every service flag goes back to its start value, including preferencesPending and
        // cpuTempEnabled, which start true.
        BatteryService.serviceRunning = false;
        BatteryService.activityRunning = false;
        BatteryService.statsResetRequested = false;
        BatteryService.notificationActive = false;
        BatteryService.preferencesPending = true;
        BatteryService.cpuTempEnabled = true;
        BatteryService.notificationThread = null;
        // initialize zeros the history and max and min; the constructor then overwrites the latest
        // reading, the only way to set those fields, and its current of 0 leaves max and min
        // unmeasured.
        BatteryStatsLog.initialize();
        new BatteryStatsLog(true, false, 0, 0, 0, 0, 0, "", "");
    }

    /** Ends the threads that a test started, so none outlives it. */
    public static void stopThreads() throws Exception {
        // A thread is stopped by renaming it "stopped" and waiting up to 3 s; join returns quietly
        // if it is still running after that.
        Thread notification = BatteryService.notificationThread;
        if (notification != null) {
            notification.setName("stopped");
            notification.join(3000);
        }
        // updateThread is a private static field of MainActivity, so it is read by reflection with
        // get(null).
        Field field = MainActivity.class.getDeclaredField("updateThread");
        field.setAccessible(true);
        Thread update = (Thread) field.get(null);
        if (update != null) {
            update.setName("stopped");
            update.join(3000);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Invokes a private no-argument method; getDeclaredMethod searches only the target's own
     * class, so an inherited method is not found.
     */
    public static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * Like call, this sees only fields declared on the target's own class, not inherited ones.
     */
    public static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
