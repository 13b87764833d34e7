/*
 * Runs the app end to end under Robolectric for a chosen number of seconds, prints what the main
 * screen and the foreground notification show, and saves a screenshot. Battery values come from
 * system properties with defaults, and are posted as the sticky ACTION_BATTERY_CHANGED broadcast
 * plus a BatteryManager current before MainActivity is built, so its first reading already sees
 * them. The service is then built from the intent that MainActivity asked to start, and a loop
 * advances the main looper alongside real time so that other threads and the work they post both
 * progress.
 */
package com.dalravo.batteryanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.dalravo.batteryanalyzer.activity.MainActivity;
import com.dalravo.batteryanalyzer.service.BatteryService;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, playing Android's part only: the battery broadcast and current from
 * the command line, MainActivity from the launcher intent, BatteryService from the intent that
 * MainActivity starts. See README for the command; it is not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {

    /**
     * Reads -Dname as an int, e.g. -Dlevel=80 gives 80 and no property gives the default; a value
     * that is not a number throws NumberFormatException and ends the run.
     */
    private static int intArg(String name, int defaultValue) {
        return Integer.parseInt(System.getProperty(name, String.valueOf(defaultValue)));
    }

    /**
     * Maps the status word to its BatteryManager constant; any unknown word, like the default,
     * becomes CHARGING.
     */
    private static int statusArg() {
        switch (System.getProperty("status", "charging")) {
            case "discharging": return BatteryManager.BATTERY_STATUS_DISCHARGING;
            case "full": return BatteryManager.BATTERY_STATUS_FULL;
            case "not_charging": return BatteryManager.BATTERY_STATUS_NOT_CHARGING;
            default: return BatteryManager.BATTERY_STATUS_CHARGING;
        }
    }

    /**
     * "none" yields 0, the plugged value for running on battery; any unknown word becomes the AC
     * charger.
     */
    private static int pluggedArg() {
        switch (System.getProperty("plugged", "ac")) {
            case "usb": return BatteryManager.BATTERY_PLUGGED_USB;
            case "wireless": return BatteryManager.BATTERY_PLUGGED_WIRELESS;
            case "none": return 0;
            default: return BatteryManager.BATTERY_PLUGGED_AC;
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, intArg("level", 57))
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, statusArg())
                .putExtra(BatteryManager.EXTRA_PLUGGED, pluggedArg())
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, intArg("temperature", 312))
                .putExtra(BatteryManager.EXTRA_VOLTAGE, intArg("voltage", 4200))
                .putExtra(BatteryManager.EXTRA_HEALTH, intArg("health", BatteryManager.BATTERY_HEALTH_GOOD))
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, System.getProperty("technology", "Li-ion"));
        // Sticky, so a later read of the current battery intent returns these extras even though
        // it was sent before the activity exists.
        app.sendStickyBroadcast(battery);
        // The current is set apart from the broadcast because CURRENT_NOW is a BatteryManager
        // property, not an intent extra.
        shadowOf(app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, intArg("current", 1200000));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Takes the intent MainActivity passed to startService, so the service is built exactly as
        // it was asked for.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        // Delivers onStartCommand with no flags and start id 1, as the platform would for a first
        // start.
        ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class, serviceIntent).create().startCommand(0, 1);

        // The loop is bounded by wall-clock time: each pass gives other threads 100 ms of real
        // time, then runs the main-looper tasks due within the next 100 ms.
        long end = System.currentTimeMillis() + intArg("seconds", 10) * 1000L;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("== Main screen");
        printTextViews(activity.get().getWindow().getDecorView());
        LineChart chart = activity.get().findViewById(R.id.lineChart);
        // The entry count shows which time range the chart is drawing, 60 or 600 samples.
        System.out.println("chart data set size: " + chart.getData().getDataSetByIndex(0).getEntryCount());
        // The last notification passed to startForeground, whose title and text extras are printed
        // below.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("== Notification");
        System.out.println("title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        View decor = activity.get().getWindow().getDecorView();
        // The decor view was laid out by setup(); the w400dp-h800dp qualifier gives it a non-zero
        // size, which createBitmap needs.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Path from -Dscreenshot, by default target/main-screen.png, made absolute so the printed
        // path points at the file.
        File screenshot = new File(System.getProperty("screenshot", "target/main-screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + screenshot);

        // Renaming to "stopped" is the same stop signal TestSupport.stopThreads uses; the join
        // then waits up to 3 s so the thread does not outlive the run.
        BatteryService.notificationThread.setName("stopped");
        activity.pause().stop().destroy();
        BatteryService.notificationThread.join(3000);
    }

    /**
     * Walks the view tree depth first, printing the id name and text of each shown TextView that
     * has an id; views without one are skipped because getResourceEntryName needs a real resource
     * id.
     */
    private static void printTextViews(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID && view.isShown()) {
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTextViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
