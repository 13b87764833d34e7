/*
 * Drives MainActivity under Robolectric with a simulated battery: before each test the shared
 * static state is reset and a charging AC battery at 57% is posted, and afterwards any threads the
 * activity or service started are stopped. Most checks write a reading with the BatteryStatsLog
 * constructor and either wait for the update thread to put it on screen or run updateBatteryInfo
 * and updateChart at once through tick. Other tests click views, menu items and dialog buttons,
 * then check the started intents, the saved preferences and the BatteryService flags that result.
 */
package com.dalravo.batteryanalyzer.activity;

import static com.dalravo.batteryanalyzer.TestSupport.app;
import static com.dalravo.batteryanalyzer.TestSupport.battery;
import static com.dalravo.batteryanalyzer.TestSupport.call;
import static com.dalravo.batteryanalyzer.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalravo.batteryanalyzer.R;
import com.dalravo.batteryanalyzer.TestSupport;
import com.dalravo.batteryanalyzer.service.BatteryService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import battery.BatteryStatsLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept by launch so that a test can pause, stop and destroy the last activity it built.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Level 57, charging on AC, temperature 312 in tenths of a degree and current 1200;
        // health, voltage and technology on the dashboard come from this broadcast.
        battery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 312, 1200);
    }

    @After
    public void tearDown() throws Exception {
        // Without this, update and notification loops from one test keep writing the shared log
        // during the next.
        TestSupport.stopThreads();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** One tick of the main screen, as the update thread posts it. */
    private void tick(MainActivity activity) throws Exception {
        // Both methods are private and reached by reflection; calling them directly makes each
        // check independent of the update thread's timing.
        call(activity, "updateBatteryInfo");
        call(activity, "updateChart");
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private LineDataSet dataSet(MainActivity activity) {
        return (LineDataSet) ((LineChart) activity.findViewById(R.id.lineChart)).getData().getDataSetByIndex(0);
    }

    /** Presses a button of the latest alert; the alert hands the click on through the main looper. */
    private void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(0);
    }

    @Test
    public void dashboardShowsTheLoggedReadingOnEachTickOfTheUpdateThread() throws Exception {
        // With CPU temperature off, its title row is expected to be GONE.
        BatteryService.cpuTempEnabled = false;
        MainActivity activity = launch();
        // The reading is written after launch, so it only reaches the screen through the running
        // update thread.
        new BatteryStatsLog(true, false, BatteryManager.BATTERY_PLUGGED_AC, 57, 312, 1200, 0, "1.5 GB", "+3%  5 min 0 sec");
        for (int i = 0; i < 100 && !text(activity, R.id.textView_plugged).equals("AC Charger"); i++) {
            // Each pass gives the update thread 50 ms of real time and then runs 50 ms of
            // main-looper tasks it posted; 100 passes allow about 5 s, with the plugged text as
            // the sign the reading arrived.
            Thread.sleep(50);
            idle(50);
        }
        // Another second of main-looper time before the other fields are read.
        idle(1000);
        assertEquals("Charging", text(activity, R.id.textView_status));
        assertEquals("AC Charger", text(activity, R.id.textView_plugged));
        assertEquals("57%", text(activity, R.id.textView_level));
        assertEquals("Good", text(activity, R.id.textView_health));
        // The broadcast gives millivolts and tenths of a degree: 4200 shows as 4.2 V and 312 as
        // 31.2 °C.
        assertEquals("4.2 V", text(activity, R.id.textView_voltage));
        assertEquals("31.2 °C", text(activity, R.id.textView_temperature));
        assertEquals("Li-ion", text(activity, R.id.textView_technology));
        assertEquals("1200 mA", text(activity, R.id.textView_charging_rate));
        assertEquals("Max: 1200 mA", text(activity, R.id.textView_max));
        assertEquals("1.5 GB", text(activity, R.id.textView_ram));
        // A charging reading shows Charged; the discharge test below expects Used.
        assertEquals("Charged", text(activity, R.id.textView_charged_used));
        assertEquals("+3%  5 min 0 sec", text(activity, R.id.textView_level_changed_time));
        assertEquals(View.GONE, activity.findViewById(R.id.textView_cpu_temp_title).getVisibility());
        // The progress bar is hidden while charging and, per the chart test, shown while
        // discharging.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearlayout_chargingrate).getVisibility());
    }

    @Test
    public void aQuickPauseEndsTheOldUpdateLoopAndStartsANewOne() throws Exception {
        MainActivity activity = launch();
        // The first loop's thread is kept to check that pause ends it.
        Thread first = (Thread) TestSupport.get(activity, "updateThread");
        controller.pause().resume();
        // pause must end the old loop: join waits up to 3 s and the thread must then be dead.
        first.join(3000);
        assertFalse(first.isAlive());
        idle(0);
        // A USB reading written after resume reaches the screen only if resume started a new loop.
        new BatteryStatsLog(true, false, BatteryManager.BATTERY_PLUGGED_USB, 57, 312, 1200, 0, "", "");
        for (int i = 0; i < 60 && !text(activity, R.id.textView_plugged).equals("USB Charger"); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals("USB Charger", text(activity, R.id.textView_plugged));
    }

    @Test
    public void dashboardRulesForDischargeFullFahrenheitAndCpuMillidegrees() throws Exception {
        MainActivity activity = launch();
        // Two discharging readings, 350 then 500: max becomes 500 and min 350, and all three
        // currents are shown negated because the phone is discharging.
        new BatteryStatsLog(false, false, 0, 40, 315, 350, 45000, "", "");
        new BatteryStatsLog(false, false, 0, 40, 315, 500, 45000, "", "");
        tick(activity);
        assertEquals("Discharging", text(activity, R.id.textView_status));
        assertEquals("On Battery", text(activity, R.id.textView_plugged));
        assertEquals("-500 mA", text(activity, R.id.textView_charging_rate));
        assertEquals("Max: -500 mA", text(activity, R.id.textView_max));
        assertEquals("Min: -350 mA", text(activity, R.id.textView_min));
        assertEquals("Used", text(activity, R.id.textView_charged_used));
        // The CPU value 45000 is read as millidegrees and shows as 45.0 °C.
        assertEquals("45.0 °C", text(activity, R.id.textView_cpu_temp));

        // Unit 1 is Fahrenheit: the battery's 31.5 °C gives 31.5 × 1.8 + 32 = 88.7 °F, and the
        // CPU's 45 °C gives 113 °F.
        activity.temperatureUnit = 1;
        tick(activity);
        assertEquals("88.7 °F", text(activity, R.id.textView_temperature));
        assertEquals("113 °F", text(activity, R.id.textView_cpu_temp));
        // A CPU value of 45, already in degrees, must show the same 113 °F as 45000 millidegrees.
        new BatteryStatsLog(false, false, 0, 40, 315, 500, 45, "", "");
        tick(activity);
        assertEquals("113 °F", text(activity, R.id.textView_cpu_temp));

        // A full battery shows Full for status and rate and "--" for max, even though 500 was
        // recorded earlier in this test.
        new BatteryStatsLog(true, true, BatteryManager.BATTERY_PLUGGED_USB, 100, 315, 0, 45, "", "");
        tick(activity);
        assertEquals("Full", text(activity, R.id.textView_status));
        assertEquals("Full", text(activity, R.id.textView_charging_rate));
        assertEquals("Max: --", text(activity, R.id.textView_max));
        assertEquals("USB Charger", text(activity, R.id.textView_plugged));
    }

    @Test
    public void chartShowsTheLast60SamplesScaledToTheLargestAndSwapsOnDischarge() throws Exception {
        MainActivity activity = launch();
        // 69 samples of 10 then one of 1300, so the 60 s range holds the last 60 and the newest
        // point is 1300.
        for (int i = 1; i <= 70; i++) {
            BatteryStatsLog.addSample(i == 70 ? 1300 : 10);
        }
        tick(activity);
        LineChart chart = activity.findViewById(R.id.lineChart);
        LineDataSet set = dataSet(activity);
        assertEquals(60, set.getEntryCount());
        assertEquals(1300f, set.getEntries().get(59).getY(), 0f);
        // With 1300 as the largest sample the right axis tops out at 2000.
        assertEquals(2000f, chart.getAxisRight().getAxisMaximum(), 0f);
        assertEquals(activity.getColor(R.color.chargingColor), set.getColor());
        // The asserted labels fit 60 × (59 − x) / 59 shown as a whole number: 0 gives 60, 59 gives
        // 0, and 5.9 gives 53.1 × 60 / 59 = 54.
        assertEquals("60", chart.getXAxis().getValueFormatter().getFormattedValue(0f));
        assertEquals("54", chart.getXAxis().getValueFormatter().getFormattedValue(5.9f));
        assertEquals("0", chart.getXAxis().getValueFormatter().getFormattedValue(59f));
        // While charging, axis values are labelled as they are.
        assertEquals("500", chart.getAxisRight().getValueFormatter().getFormattedValue(500f));

        // A discharging reading with the same history changes only the look: the line colour, the
        // minus sign on axis labels, and the progress bar.
        new BatteryStatsLog(false, false, 0, 40, 300, 300, 0, "", "");
        tick(activity);
        assertEquals(activity.getColor(R.color.dischargingColor), dataSet(activity).getColor());
        assertEquals("-500", chart.getAxisRight().getValueFormatter().getFormattedValue(500f));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void yAxisStepsFollowTheLargestSample() throws Exception {
        MainActivity activity = launch();
        // Pairs of the single sample and the expected axis top; 25000 lies above the last band and
        // gives 21000.
        int[][] steps = {{0, 100}, {49, 100}, {50, 200}, {1199, 1600}, {3799, 4000}, {19799, 20000}, {25000, 21000}};
        for (int[] step : steps) {
            // Clearing first leaves one non-zero sample, so each pair tests that maximum alone.
            BatteryStatsLog.clearSamples();
            BatteryStatsLog.addSample(step[0]);
            tick(activity);
            assertEquals("sample " + step[0], step[1], activity.yAxisMax, 0f);
        }
    }

    @Test
    public void rangeSelectorSwitchesTo10MinAndRevertsPaidRangesWithTheUpgradeDialog() throws Exception {
        MainActivity activity = launch();
        // 10 min shows all 600 samples over x 0 to 599, labelled in minutes: 599 is 0 and 59.9
        // gives (599 − 59.9) × 10 / 599 = 9.
        activity.findViewById(R.id.radio10min).performClick();
        tick(activity);
        LineChart chart = activity.findViewById(R.id.lineChart);
        assertEquals(600, dataSet(activity).getEntryCount());
        assertEquals(599f, chart.getXAxis().getAxisMaximum(), 0f);
        assertEquals("9", chart.getXAxis().getValueFormatter().getFormattedValue(59.9f));
        assertEquals("0", chart.getXAxis().getValueFormatter().getFormattedValue(599f));
        assertEquals("← Minutes →", text(activity, R.id.xAxis_title));

        // 60 min is not available: the click puts the selection back on 10 min, timeUnit stays 10,
        // and the upgrade dialog with its bt_action button shows.
        activity.findViewById(R.id.radio60min).performClick();
        assertEquals(R.id.radio10min, activity.timeRangeGroup.getCheckedRadioButtonId());
        assertEquals(10, activity.timeUnit);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bt_action));

        // The revert goes to whichever range was chosen last, here 60 s, which the next tick draws
        // with 60 entries.
        activity.findViewById(R.id.radio60sec).performClick();
        activity.findViewById(R.id.radio120min).performClick();
        assertEquals(R.id.radio60sec, activity.timeRangeGroup.getCheckedRadioButtonId());
        tick(activity);
        assertEquals(60, dataSet(activity).getEntryCount());
    }

    @Test
    public void floatingButtonsOpenBatteryUsageWhenItResolvesAndHistory() {
        MainActivity activity = launch();
        // Drains anything started during launch, so each later read shows only what a click
        // started.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.fab_history).performClick();
        // With nothing resolving the power-usage-summary action, the history button starts
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent usage = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "PowerUsage";
        // Once a resolver is registered for that action, the same click starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(usage, info);
        activity.findViewById(R.id.fab_history).performClick();
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY", shadowOf(activity).getNextStartedActivity().getAction());

        // The reset button opens HistoryActivity.
        activity.findViewById(R.id.fab_reset).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopAndExitStopsTheThreadsRemembersItAndFinishes() {
        MainActivity activity = launch();
        BatteryService.serviceRunning = true;
        BatteryService.notificationActive = true;
        // An unstarted thread lets the test see the rename without a notification loop running.
        BatteryService.notificationThread = new Thread();
        BatteryService.notificationThread.setName("show_notification");
        shadowOf(activity).clickMenuItem(R.id.action_stop_exit);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("stopped", BatteryService.notificationThread.getName());
        assertFalse(BatteryService.serviceRunning);
        assertFalse(BatteryService.notificationActive);
        // The user's exit is remembered under closed_by_user, and the activity finishes.
        assertTrue(prefs().getBoolean("closed_by_user", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuOpensSettingsAndResetDataAsksTheService() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_reset);
        // The negative button leaves the request flag unset; the positive one sets it for the
        // service to act on and shows the data-reset toast.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(BatteryService.statsResetRequested);
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BatteryService.statsResetRequested);
        assertEquals(activity.getString(R.string.title_data_reset), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Runs a drawer item as a tap would and returns the activity intent it started, or null if
     * none.
     */
    private Intent navigate(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerOpensScreensSharesAndLinksToTheStore() {
        MainActivity activity = launch();
        assertEquals(SettingsActivity.class.getName(), navigate(activity, R.id.nav_settings).getComponent().getClassName());
        assertEquals(FaqActivity.class.getName(), navigate(activity, R.id.nav_faq).getComponent().getClassName());
        assertEquals(HistoryActivity.class.getName(), navigate(activity, R.id.nav_history).getComponent().getClassName());
        Intent share = navigate(activity, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share action is a chooser, and the text to share sits in the intent it wraps.
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("This is a very useful app"));
        // More apps and rate both open a store URI with the market scheme.
        assertEquals("market", navigate(activity, R.id.nav_more).getData().getScheme());
        assertEquals("market", navigate(activity, R.id.nav_rate).getData().getScheme());
    }

    @Test
    public void rateLinkFallsBackToTheWebWithoutAStore() {
        MainActivity activity = launch();
        // With activity checks on, starting an intent that nothing resolves fails, so the store
        // URI fails and the rate item must fall back to the http URI registered below.
        shadowOf(app()).checkActivities(true);
        ResolveInfo web = new ResolveInfo();
        web.activityInfo = new ActivityInfo();
        web.activityInfo.packageName = "browser";
        web.activityInfo.name = "Browser";
        Intent webIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.example.batteryanalyzer&hl=en"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(webIntent, web);
        assertEquals("http", navigate(activity, R.id.nav_rate).getData().getScheme());
    }

    @Test
    public void rateDialogComesFromTheTenthLaunchAndItsButtonsSetTheCounters() {
        // The count of 9 becomes 10 on this launch, yet no rate alert shows even after 1.5 s.
        prefs().edit().putInt("launch_count", 9).apply();
        launch();
        idle(1500);
        assertEquals(10, prefs().getInt("launch_count", 0));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        String[] buttons = {"later", "never", "rate"};
        for (String button : buttons) {
            controller.pause().stop().destroy();
            // Starting each round at 10 with is_rated false, the rate alert shows within a second
            // of launch.
            prefs().edit().putInt("launch_count", 10).putBoolean("is_rated", false).apply();
            MainActivity activity = launch();
            idle(1000);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // later sets the count back to 0 and leaves is_rated false; never and rate set
            // is_rated and leave the count at 10, and rate also opens the store.
            press(button.equals("later") ? DialogInterface.BUTTON_NEGATIVE : button.equals("never") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE);
            assertEquals(button, button.equals("later") ? 0 : 10, prefs().getInt("launch_count", -1));
            assertEquals(button, !button.equals("later"), prefs().getBoolean("is_rated", false));
            if (button.equals("rate")) {
                assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
            }
        }
    }

    @Test
    public void noAdsDialogComesAtCounts4And104AndAfter1004TheCountStartsOver() {
        // Each row is the counter before launch, the counter after it, and whether the no-ads
        // dialog with bt_close shows: 3 gives 4 and none, 4 gives 5 and a dialog, 104 gives 105
        // and a dialog, 1004 gives 1 and a dialog.
        int[][] cases = {{3, 4, 0}, {4, 5, 1}, {104, 105, 1}, {1004, 1, 1}};
        for (int[] c : cases) {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            // Clears earlier dialogs so one from a previous round cannot pass the check.
            ShadowDialog.reset();
            prefs().edit().putInt("dialog_counter", c[0]).apply();
            launch();
            assertEquals(c[1], prefs().getInt("dialog_counter", -1));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("count " + c[0], c[2] == 1, dialog != null && dialog.findViewById(R.id.bt_close) != null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // bt_action opens the paid app's link; bt_close then dismisses the dialog.
        dialog.findViewById(R.id.bt_action).performClick();
        assertTrue(shadowOf(controller.get()).getNextStartedActivity().getData().toString().contains("batterymonitorpro"));
        dialog.findViewById(R.id.bt_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void asksForTheNotificationPermissionAndAppliesTheDarkTheme() {
        prefs().edit().putInt("theme_id", 1).apply();
        MainActivity activity = launch();
        // A launch asks for the notification permission with request code 127.
        assertEquals(127, shadowOf(activity).getLastRequestedPermission().requestCode);
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // theme_id 1 makes colorPrimary resolve to colorPrimaryDark.
        assertEquals(activity.getColor(R.color.colorPrimaryDark), primary.data);
    }

    @Test
    public void adsStandInServesNoBannerAndNoInterstitial() {
        MainActivity activity = launch();
        idle(100);
        // No banner is shown and no interstitial is loaded, even after a range change.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertNull(activity.interstitialAd);
        activity.findViewById(R.id.radio10min).performClick();
        assertNull(activity.interstitialAd);
    }

    @Test
    public void startsTheServiceOnceWithAFreshLog() {
        // A leftover sample shows the launch clears the history: the newest slot must read 0
        // afterwards.
        BatteryStatsLog.addSample(500);
        launch();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(new ComponentName(app(), BatteryService.class), started.getComponent());
        assertEquals(0, (int) (Integer) BatteryStatsLog.getCurrentHistory().get(599));
        assertTrue(BatteryService.activityRunning);

        // Destroying clears activityRunning; with serviceRunning true, a second launch starts no
        // service.
        controller.pause().stop().destroy();
        assertFalse(BatteryService.activityRunning);
        BatteryService.serviceRunning = true;
        launch();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
