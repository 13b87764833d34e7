/*
 * Robolectric tests for BatteryService. They call its private updateBatteryStats and
 * updateNotification by reflection through TestSupport.call, set the battery reading with
 * TestSupport.battery, and read or write private fields with get and set. They check the formatted
 * current and status strings, the session saved under "data" in the "history" preferences, the
 * finished sessions kept as HistoryDatabase rows, the resuming of a saved session after a restart,
 * the microamp detection, and the notification's text, icon, visibility and channel importance.
 * setUp creates a new service for each test, and tearDown stops the threads the service leaves
 * behind.
 */
package com.dalravo.batteryanalyzer.service;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static com.dalravo.batteryanalyzer.TestSupport.app;
import static com.dalravo.batteryanalyzer.TestSupport.battery;
import static com.dalravo.batteryanalyzer.TestSupport.call;
import static com.dalravo.batteryanalyzer.TestSupport.get;
import static com.dalravo.batteryanalyzer.TestSupport.idle;
import static com.dalravo.batteryanalyzer.TestSupport.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalravo.batteryanalyzer.R;
import com.dalravo.batteryanalyzer.TestSupport;
import com.dalravo.batteryanalyzer.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import battery.BatteryStatsLog;
import database.HistoryDatabase;

@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {

    /**
     * Kept so that a test can destroy the service created in setUp.
     */
    private ServiceController<BatteryService> controller;
    private BatteryService service;

    @Before
    public void setUp() {
        TestSupport.reset();
        controller = Robolectric.buildService(BatteryService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopThreads();
    }

    /** Ticks of the service thread, without the CPU file, which a machine may or may not have. */
    private void tick(int ticks) throws Exception {
        BatteryService.cpuTempEnabled = false;
        for (int i = 0; i < ticks; i++) {
            // Each call counts as one tick. The first saved session appears after 30 ticks.
            call(service, "updateBatteryStats");
        }
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = new HistoryDatabase(app()).getHistory();
        while (cursor.moveToNext()) {
            // Each row becomes "start>end plugged" from the first three columns. For example,
            // "50>50 1" is a session from 50 to 50 on AC, since BATTERY_PLUGGED_AC is 1 and USB is
            // 2.
            rows.add(cursor.getInt(0) + ">" + cursor.getInt(1) + " " + cursor.getInt(2));
        }
        cursor.close();
        return rows;
    }

    private SharedPreferences history() {
        // Mode 0 is MODE_PRIVATE.
        return app().getSharedPreferences("history", 0);
    }

    private Notification notification() throws Exception {
        // The notification is read from the shadow's last foreground notification, so it only
        // appears if the service went into the foreground.
        call(service, "updateNotification");
        return shadowOf(service).getLastForegroundNotification();
    }

    private int icon(String name) {
        // Gives 0 when no drawable has that name, so a wrong icon name fails the comparison.
        return app().getResources().getIdentifier(name, "drawable", app().getPackageName());
    }

    @Test
    public void theServiceThatTheAppStartsPostsItsReadingsEverySecond() throws Exception {
        // The assertions below read the temperature 312 as 31.2°C and the current 1200 as "1200
        // mA".
        battery(57, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC, 312, 1200);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app()).getNextStartedService();
        // The service is built from the intent that MainActivity started, so its start command
        // runs with that intent.
        service = Robolectric.buildService(BatteryService.class, started).create().startCommand(0, 1).get();
        TextView current = activity.findViewById(R.id.textView_charging_rate);
        // Polls at most 200 times, sleeping 100 ms and idling each time, until the service's own
        // thread posts the current to the screen.
        for (int i = 0; i < 200 && !current.getText().toString().equals("1200 mA"); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertEquals("1200 mA", current.getText().toString());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).startsWith("1200 mA  +0%  "));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("Battery: 31.2°C"));
        // The icon name carries the battery temperature in whole degrees, so 31.2°C gives c31.
        assertEquals(icon("c31"), notification.getSmallIcon().getResId());
        assertEquals(Notification.VISIBILITY_SECRET, notification.visibility);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void plugChangesAndResetStoreTheFinishedSessionAndEvery30TicksSaveIt() throws Exception {
        BatteryService.activityRunning = true;
        battery(50, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC, 312, 1200);
        // After 30 ticks at level 50 on AC, the running session is saved as JSON with slevel 50
        // and plugged 1.
        tick(30);
        assertEquals(1200, BatteryStatsLog.getCurrent());
        JSONObject saved = new JSONObject(history().getString("data", ""));
        assertEquals(50, saved.getInt("slevel"));
        assertEquals(BATTERY_PLUGGED_AC, saved.getInt("plugged"));

        battery(49, BATTERY_STATUS_DISCHARGING, 0, 312, -900);
        // Unplugging for one tick ends the AC session and removes the saved data. That session
        // later shows up as the row "50>50 1".
        tick(1);
        assertFalse(history().contains("data"));
        battery(47, BATTERY_STATUS_DISCHARGING, 0, 312, -900);
        // Going from 49 down to 47 gives "-2%". The maximum current is kept as a magnitude, so
        // -900 is stored as 900.
        tick(4);
        assertEquals("-900 mA", get(service, "currentText"));
        assertTrue(((String) get(service, "statusText")).startsWith("-2%  "));
        assertEquals(900, BatteryStatsLog.getMaxCurrent());

        battery(47, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB, 312, 1000);
        tick(1);
        // Plugging into USB ends the discharging session "49>47 0". The reset request then ends
        // the USB session "47>47 2" and clears the flag.
        BatteryService.statsResetRequested = true;
        tick(1);
        assertFalse(BatteryService.statsResetRequested);
        // The rows come newest first.
        assertEquals(List.of("47>47 2", "49>47 0", "50>50 1"), rows());

        controller.destroy();
        // Destroying the service stores the running session as a fourth row.
        assertEquals(4, rows().size());
    }

    private JSONObject saved(long secondsAgo, int startLevel, int endLevel, int plugged) throws Exception {
        long now = System.currentTimeMillis();
        // ltime lies secondsAgo before now and itime one hour before now. etime equals stime only
        // when the session starts at 100.
        return new JSONObject().put("slevel", startLevel).put("elevel", endLevel).put("plugged", plugged)
                .put("date", "December 16, 2026").put("rtime", "5 min 0 sec").put("stime", "01:00:00 PM")
                .put("etime", startLevel == 100 ? "01:00:00 PM" : "01:05:00 PM").put("itime", now - 3600000).put("ltime", now - secondsAgo * 1000);
    }

    /** A fresh service's first tick with a saved session: the level its session starts at. */
    private int restart(Object saved, int level, int plugged) throws Exception {
        history().edit().putString("data", saved.toString()).commit();
        // A plugged value of 0 means discharging, and any other value means charging.
        battery(level, plugged == 0 ? BATTERY_STATUS_DISCHARGING : BATTERY_STATUS_CHARGING, plugged, 300, 1000);
        service = Robolectric.buildService(BatteryService.class).create().get();
        tick(1);
        return (int) get(service, "startLevel");
    }

    @Test
    public void aRestartResumesARecentMatchingSessionOrStoresIt() throws Exception {
        // A save 119 seconds old, on the same plug, at level 60 is resumed at level 40. Its start
        // time is the saved itime, to within 5 seconds.
        assertEquals(40, restart(saved(119, 40, 50, BATTERY_PLUGGED_AC), 60, BATTERY_PLUGGED_AC));
        assertEquals(System.currentTimeMillis() - 3600000, (long) get(service, "sessionStartTime"), 5000);
        // With a gap of 4 levels above the saved end of 50, a save 1190 seconds old is still
        // resumed, and resuming adds no row.
        assertEquals(40, restart(saved(1190, 40, 50, BATTERY_PLUGGED_AC), 54, BATTERY_PLUGGED_AC));
        assertEquals(0, rows().size());

        // With a gap of 10, a save 125 seconds old is not resumed. The session starts at 60, the
        // saved data is removed and the old session becomes a row. A gap of 5 at 1190 seconds and
        // a gap of 1 at 1210 seconds are not resumed either.
        assertEquals(60, restart(saved(125, 40, 50, BATTERY_PLUGGED_AC), 60, BATTERY_PLUGGED_AC));
        assertFalse(history().contains("data"));
        assertEquals(55, restart(saved(1190, 40, 50, BATTERY_PLUGGED_AC), 55, BATTERY_PLUGGED_AC));
        assertEquals(51, restart(saved(1210, 40, 50, BATTERY_PLUGGED_AC), 51, BATTERY_PLUGGED_AC));
        // A save on another plug, USB instead of AC, is not resumed even at 10 seconds, and it is
        // stored as "40>50 2".
        assertEquals(50, restart(saved(10, 40, 50, BATTERY_PLUGGED_USB), 50, BATTERY_PLUGGED_AC));
        assertEquals(List.of("40>50 2", "40>50 1", "40>50 1", "40>50 1"), rows());

        // A session from 100 to 100 adds no row. A save that cannot be parsed stays in place, adds
        // no row, and the session starts at the current level of 30.
        assertEquals(100, restart(saved(10, 100, 100, BATTERY_PLUGGED_AC), 100, BATTERY_PLUGGED_AC));
        assertEquals(30, restart("{", 30, 0));
        assertEquals("{", history().getString("data", ""));
        assertEquals(4, rows().size());
    }

    @Test
    public void currentsAbove30000AreMicroampsForGood() throws Exception {
        // 1260000 is shown as 1260 mA and sets is_micro_amp. Afterwards even 29000, which is below
        // 30000, is still divided, giving "29 mA".
        battery(50, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC, 300, 1260000);
        tick(5);
        assertEquals("1260 mA", get(service, "currentText"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("is_micro_amp", false));
        battery(50, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC, 300, 29000);
        tick(5);
        assertEquals("29 mA", get(service, "currentText"));
    }

    @Test
    public void durationsSplitIntoDaysExceptWhenFull() throws Exception {
        battery(60, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC, 300, 1000);
        tick(1);
        // The first tick shows "Measuring " and "+0%  0 sec".
        assertEquals("Measuring ", get(service, "currentText"));
        assertEquals("+0%  0 sec", get(service, "statusText"));
        set(service, "sessionStartTime", System.currentTimeMillis() - 93784300L);
        // 93784300 ms is 86400000 + 7200000 + 180000 + 4300, which shows as "1 day 2 hours 3 min 4
        // sec". Level 63 against the start of 60 gives +3%.
        battery(63, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC, 300, 1000);
        tick(1);
        assertEquals("+3%  1 day 2 hours 3 min 4 sec", get(service, "statusText"));

        set(service, "sessionStartTime", System.currentTimeMillis() - 93784300L);
        // When full, the current reads "Full", 100 against 60 gives +40%, and the same span shows
        // as 26 hours instead of being split into days.
        battery(100, BATTERY_STATUS_FULL, BATTERY_PLUGGED_AC, 300, 0);
        tick(1);
        assertEquals("Full", get(service, "currentText"));
        assertEquals("+40%  26 hours 3 min 4 sec", get(service, "statusText"));
    }

    @Test
    public void notificationTextIconVisibilityAndImportanceFollowTheSettings() throws Exception {
        set(service, "batteryTempRaw", 312);
        set(service, "cpuTempRaw", 45000);
        set(service, "ramText", "1.5 GB");
        set(service, "currentText", "1200 mA");
        set(service, "statusText", "+3%  5 min 0 sec");
        // The title joins currentText and statusText with two spaces. The text shows 312 as 31.2°C
        // and a CPU value of 45000 as 45.0°C.
        Notification notification = notification();
        assertEquals("1200 mA  +3%  5 min 0 sec", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Battery: 31.2°C  CPU: 45.0°C  RAM: 1.5 GB", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(icon("c31"), notification.getSmallIcon().getResId());
        assertEquals(Notification.VISIBILITY_SECRET, notification.visibility);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putInt("unit_temperature", 1).putInt("statusbar_icon_temperature", 1).putBoolean("lockscreen_notification", false).commit();
        // The flag is set after each write so that the next notification applies the new values.
        BatteryService.preferencesPending = true;
        notification = notification();
        // In Fahrenheit, 31.2 × 9/5 + 32 gives 88.16 and 45 × 9/5 + 32 gives 113. Icon choice 1
        // uses the CPU temperature, giving c113. With lockscreen set to false, visibility becomes
        // public.
        assertEquals("  Battery: 88.16°F  CPU: 113°F  RAM: 1.5 GB", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(icon("c113"), notification.getSmallIcon().getResId());
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);

        set(service, "cpuTempRaw", 45);
        prefs.edit().putInt("unit_temperature", 0).putInt("statusbar_icon_temperature", 2).commit();
        BatteryService.preferencesPending = true;
        notification = notification();
        // A CPU value of 45 is shown as whole degrees, "45°C", while 45000 was shown as 45.0. Icon
        // choice 2 gives cnull.
        assertEquals("Battery: 31.2°C  CPU: 45°C  RAM: 1.5 GB", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(icon("cnull"), notification.getSmallIcon().getResId());

        // Each pair maps a stored level to the expected channel importance. An out-of-range level
        // such as 9 falls back to IMPORTANCE_DEFAULT.
        int[][] importances = {{0, NotificationManager.IMPORTANCE_DEFAULT}, {1, NotificationManager.IMPORTANCE_HIGH},
                {2, NotificationManager.IMPORTANCE_LOW}, {3, NotificationManager.IMPORTANCE_MIN}, {9, NotificationManager.IMPORTANCE_DEFAULT}};
        for (int[] importance : importances) {
            prefs.edit().putInt("notification_importance_level", importance[0]).commit();
            BatteryService.preferencesPending = true;
            notification();
            assertEquals(importance[1], get(service, "channelImportance"));
        }
    }
}
