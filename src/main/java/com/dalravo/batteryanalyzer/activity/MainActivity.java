/*
 * Shows live battery readings and a chart of recent current on the main screen, refreshed about
 * once a second. onCreate binds the views, builds the chart, starts the monitoring service if it
 * is not running, and starts a background thread. That thread's loop posts updateBatteryInfo and
 * updateChart to the main-thread handler, then sleeps one second, and it stops once its name
 * becomes "stopped". The text comes from the sticky battery-changed intent and the static
 * BatteryStatsLog. The chart plots a slice of the current history chosen by startIndex and
 * xAxisRange, which the time-range radio group sets. Preference counters decide when the rate and
 * no-ads dialogs appear, and interstitial ads are loaded, reloaded on resume and shown from
 * several buttons.
 */
package com.dalravo.batteryanalyzer.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.dalravo.batteryanalyzer.R;
import com.dalravo.batteryanalyzer.service.BatteryService;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

import battery.BatteryMonitor;
import battery.BatteryStatsLog;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created on the main thread while the activity is constructed, so it is bound to the main
     * looper. Runnables that the update thread posts here therefore run on the UI thread, where
     * views may be touched.
     */
    private Handler handler = new Handler();

    /**
     * Static, so every instance of the activity shares it. Each call to startUpdateThread replaces
     * it, and the stop paths rename whichever thread it holds at that moment.
     */
    private static Thread updateThread;
    private LineChart chart;
    private int chargeState = 0; // 0 = undecided, 1 = charging, 2 = discharging
    /**
     * Largest x value on the chart. 59 gives 60 one-second points at x 0 to 59; the minutes view
     * sets 599.
     */
    protected float xAxisRange = 59f;
    protected float yAxisMax = 4000f;
    /**
     * First history index plotted. Entry i is drawn at x = i - startIndex, so if the history holds
     * 600 entries, indices 540 to 599 fill x 0 to 59.
     */
    private int startIndex = 540;
    private int initialStartIndex = 540; //needed because startIndex is reset when timeUnit is changed.
    protected float defaultXRange = 59f;
    protected boolean pendingRefresh = false;
    private boolean paused = false;
    /**
     * Picks the x-axis label set. The radio group sets 1 for the seconds view and 10 for the
     * minutes view; the formatter also has branches for 60 and for any other value.
     */
    protected int timeUnit = 1;
    protected static boolean active;
    protected int colorResetNeeded;
    /**
     * True while the accent colors must be reapplied. onCreate and each charging-state swap set
     * it, and updateChart clears it once the colors are applied, so the color work runs only on
     * those ticks.
     */
    private boolean chartNeedsRedraw;
    private FloatingActionButton historyFab;

    protected FloatingActionButton resetFab;
    private LinearLayout chargingRateLayout;
    private ProgressBar loadingBar;
    protected Toolbar toolbar;
    private TextView chargingRateView;
    private TextView statusView;
    private TextView pluggedView;
    private TextView levelView;
    private TextView healthView;
    private TextView voltageView;
    private TextView temperatureView;
    private TextView technologyView;
    private TextView capacityView;
    private TextView maxView;
    private TextView minView;
    private TextView ramView;
    private TextView cpuTempTitleView;
    private TextView cpuTempView;
    private TextView chargedUsedView;
    private TextView levelChangedView;
    protected String chargingRateText;
    protected String statusText;
    protected String pluggedText;
    protected String levelText;
    protected String healthText;
    protected String temperatureText;
    protected String voltageText;
    protected String technologyText;
    protected String maxText;
    protected String minText;
    protected String chargedUsedText;
    protected String cpuTempText;
    private TextView xAxisTitle;
    private TextView yAxisTitle;
    private String capacityText;
    protected int temperatureUnit = 0; // 0 = centigrade, 1 = fahrenheit

    /**
     * Tick labels read as time before now, from left to right. The x formatter divides the x value
     * by the view's step and rounds up to pick an index: in the seconds view, x 5.9 gives
     * ceil(0.98) = 1, which is "54".
     */
    protected String[] secondsLabels = {"60", "54", "48", "42", "36", "30", "24", "18", "12", "6", "0" ,"0"};
    protected String[] minutesLabels = {"10", "9", "8", "7", "6", "5", "4", "3", "2", "1", "0" ,"0"};
    protected String[] tenMinutesLabels = {"60", "54", "48", "42", "36", "30", "24", "18", "12", "6", "0", "0"};
    protected String[] hoursLabels = {"120", "108", "96", "84", "72", "60", "48", "36", "24", "12", "0", "0"};
    protected RadioGroup timeRangeGroup;



    protected LinearLayout navHeader;

    private AdView adView;
    public InterstitialAd interstitialAd;

    private int health;


    protected int themeId = 0;

    /**
     * Gives the Fahrenheit values at most two decimals, such as 88.7 or 113.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Raw list taken from BatteryStatsLog. updateChart casts each element with (int), so every
     * element must be an Integer or the cast throws.
     */
    protected List currentHistory;

    protected SharedPreferences prefs;

    private int voltage;
    private String technology;
    /**
     * Bound after the radio listener is set. updateChart restyles all four buttons whenever
     * chartNeedsRedraw is set.
     */
    RadioButton radio60sec, radio10min, radio60min, radio120min;

    /**
     * Counts resumes in the dialog_counter preference and shows the no-ads dialog when the stored
     * count modulo 100 is 4 (4, 104, 204, ...), which is the fifth resume and then every hundredth
     * after it. A shown count above 1000 restarts: 1004 becomes 0 and then 1, so the next dialog
     * comes at 4 again, three resumes later. The new count is written back on every call with
     * apply, which saves asynchronously.
     */
    private void incrementDialogCounter() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int dialogCounter = prefs.getInt("dialog_counter", 0);

        if(dialogCounter % 100 == 4){
            showNoAdsDialog();
            if(dialogCounter > 1000){
                dialogCounter = 0;
            }
            dialogCounter++;
        } else{
            dialogCounter++;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("dialog_counter", dialogCounter);
        editor.apply();
    }

    /**
     * "open" stores false in closed_by_user and "exit" stores true. Any other value writes
     * nothing, though the empty edit is still applied.
     */
    private void saveClosedByUser(String value){
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        if(value.equals("open")){
            editor.putBoolean("closed_by_user", false);
        } else if(value.equals("exit")) {
            editor.putBoolean("closed_by_user", true);
        }
        editor.apply();
    }

    /**
     * Dataset for the charging state: a filled line in the charging color on the left axis, with
     * points and values hidden. It starts with no entries, and updateChart refills it on each
     * tick.
     */
    private LineDataSet createChargingDataSet() {
        LineDataSet set = new LineDataSet(null, "mA");

        set.setLineWidth(1.5f);
        set.setDrawValues(false);
        set.setColor(getResources().getColor(R.color.chargingColor));
        set.setValueTextSize(15f);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setFillAlpha(50);
        set.setDrawFilled(true);
        set.setFillColor(getResources().getColor(R.color.chargingColor));
        set.setDrawCircles(false);
        return set;
    }

    /**
     * Same settings as createChargingDataSet in the discharging color. It is used on the first
     * tick when not charging and whenever a charge-to-discharge swap is found.
     */
    private LineDataSet createDischargingDataSet() {
        LineDataSet set = new LineDataSet(null, "mA");

        set.setLineWidth(1.5f);
        set.setDrawValues(false);
        set.setColor(getResources().getColor(R.color.dischargingColor));
        set.setValueTextSize(15f);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setFillAlpha(50);
        set.setDrawFilled(true);
        set.setFillColor(getResources().getColor(R.color.dischargingColor));
        set.setDrawCircles(false);
        return set;
    }

    /**
     * Refreshes every text field once per tick. Voltage, technology and health come from the
     * sticky ACTION_BATTERY_CHANGED intent, which registerReceiver with a null receiver returns
     * without registering anything; all other values come from BatteryStatsLog. If the intent is
     * null, the earlier values stay, starting from 0 and null. The text is first built into the
     * protected fields and then copied to the views, so the two match after each call.
     */
    private void updateBatteryInfo() {
        //Getting some data which are not in BatteryStatsLog class
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // requireNonNull throws NullPointerException if the intent carries no extras bundle.
            technology = Objects.requireNonNull(intent.getExtras()).getString(BatteryManager.EXTRA_TECHNOLOGY);
            health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        }
        // Full takes priority over the charging flag, and in that state the rate and the min and
        // max show fixed text instead of numbers.
        if (BatteryStatsLog.isFull()) {
            statusText = "Full";
            chargingRateText = "Full";
            chargedUsedText = "Charged";
            maxText = "Max: --";
            minText = "Min: --";
        } else {
            // While discharging, the currents are negated for display, so a stored -450 shows as
            // 450 mA. While charging, they are shown as stored.
            if (!BatteryStatsLog.isCharging()) {
                statusText = "Discharging";
                chargedUsedText = "Used";
                chargingRateText = Integer.toString(-BatteryStatsLog.getCurrent()) + " mA";
                maxText = "Max: " + Integer.toString(-BatteryStatsLog.getMaxCurrent()) + " mA";
                minText = "Min: " + Integer.toString(-BatteryStatsLog.getMinCurrent()) + " mA";
            } else {
                statusText = "Charging";
                chargedUsedText = "Charged";
                chargingRateText = Integer.toString(BatteryStatsLog.getCurrent()) + " mA";
                maxText = "Max: " + Integer.toString(BatteryStatsLog.getMaxCurrent()) + " mA";
                minText = "Min: " + Integer.toString(BatteryStatsLog.getMinCurrent()) + " mA";
            }
        }

        // Any plug value other than AC, USB or wireless, including 0, reads as On Battery.
        pluggedText = BatteryStatsLog.getPlugged() == BatteryManager.BATTERY_PLUGGED_AC ? "AC Charger" : BatteryStatsLog.getPlugged() == BatteryManager.BATTERY_PLUGGED_USB ? "USB Charger" : BatteryStatsLog.getPlugged() == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "Wireless Charger" : "On Battery";

        levelText = Integer.toString(BatteryStatsLog.getLevel()) + "%";

        // Any other value, including the -1 default, leaves healthText unchanged, which is null on
        // the first run.
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                healthText = "Unknown";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthText = "Good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthText = "Over Heat";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthText = "Dead";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthText = "Over Voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthText = "Unspecified Failure";
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                healthText = "Cold";
                break;
        }
        // Battery temperature comes in tenths of a degree: 315 gives 31.5 °C, or 0.18 × 315 + 32 =
        // 88.7 °F. A CPU reading above 1000 is taken as thousandths of a degree: 45000 gives 45.0
        // °C, or 0.0018 × 45000 + 32 = 113 °F. A reading of 45 is used as is and gives 1.8 × 45 +
        // 32 = 113 °F.
        if (temperatureUnit == 0) {
            temperatureText = ((float) BatteryStatsLog.getTemperature() / 10.0) + " °C";
            cpuTempText = (BatteryStatsLog.getCpuTemperature() > 1000 ? String.valueOf((float) BatteryStatsLog.getCpuTemperature() / 1000.0) : String.valueOf(BatteryStatsLog.getCpuTemperature())) + " °C";
        } else {
            temperatureText = decimalFormat.format(0.18f * BatteryStatsLog.getTemperature() + 32) + " °F";
            cpuTempText = (BatteryStatsLog.getCpuTemperature() > 1000 ? decimalFormat.format(((0.0018 * (float) BatteryStatsLog.getCpuTemperature()) + 32)) : decimalFormat.format((1.8 * (BatteryStatsLog.getCpuTemperature()) + 32))) + " °F";
        }
        technologyText = technology;
        // Voltage comes in millivolts, so 4200 gives 4.2 V.
        voltageText = ((float) voltage / 1000.0) + " V";

        //Update TextViews
        chargingRateView.setText(chargingRateText);
        statusView.setText(statusText);
        pluggedView.setText(pluggedText);
        levelView.setText(levelText);
        healthView.setText(healthText);
        voltageView.setText(voltageText);
        temperatureView.setText(temperatureText);
        technologyView.setText(technologyText);
        capacityView.setText(capacityText);
        maxView.setText(maxText);
        minView.setText(minText);
        ramView.setText(BatteryStatsLog.getRamUsage());
        chargedUsedView.setText(chargedUsedText);
        levelChangedView.setText(BatteryStatsLog.getLevelChangedTime());

        // With CPU temperature turned off, the title and value are hidden. Nothing here makes them
        // visible again, so they stay hidden for the life of this activity instance.
        if(BatteryService.cpuTempEnabled){
            cpuTempView.setText(cpuTempText);
        } else {
            cpuTempTitleView.setVisibility(View.GONE);
            cpuTempView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the chart once, from onCreate. An empty LineData is set so that updateChart finds
     * non-null data and adds the first dataset on its first tick. Touch is off, so only xAxisRange
     * and startIndex control the visible window. Only the right y axis is drawn; the left one
     * stays disabled but still receives its grid color and maximum on each tick.
     */
    private void setupChart() {
        chart = findViewById(R.id.lineChart);

        LineData dataBlank = new LineData();
        chart.setData(dataBlank);
        chart.setDrawGridBackground(true);
        // applyTheme has already read themeId by the time this runs, so the grid background
        // matches the chosen theme.
        if (themeId == 0) {
            chart.setGridBackgroundColor(getResources().getColor(R.color.white));
        } else {
            chart.setGridBackgroundColor(getResources().getColor(R.color.grey_95));
        }
        chart.setTouchEnabled(false);
        chart.setDescription(null);
        chart.getLegend().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        // Eleven labels forced to even spacing over 0 to 59 fall every 5.9 units, and the
        // formatter below maps them onto the label arrays.
        xAxis.setLabelCount(11, true);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(xAxisRange);
        xAxis.setDrawLabels(true);
        xAxis.setTypeface(Typeface.DEFAULT);
        xAxis.enableGridDashedLine(1f, 4f, 0f);


        // Divides x by the step that fits the current range and rounds up to get the label index.
        // In the minutes view, x 59.9 gives ceil(0.998) = 1, which is "9", and x 0 gives index 0,
        // the oldest label.
        ValueFormatter formatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (timeUnit == 1) {
                    int index = (int) Math.ceil(value / 6f);
                    return secondsLabels[index];
                } else if (timeUnit == 10) {
                    int index = (int) Math.ceil(value / 60f);
                    return minutesLabels[index];
                } else if (timeUnit == 60) {
                    int index = (int) Math.ceil(value / 360f);
                    return tenMinutesLabels[index];
                } else {
                    int index = (int) Math.ceil(value / 720f);
                    return hoursLabels[index];
                }
            }
        };
        xAxis.setValueFormatter(formatter);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setLabelCount(9, true);
        // These maximums hold only until the first tick, which sets both axes to yAxisMax.
        leftAxis.setAxisMaximum(2000f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextSize(10f);
        leftAxis.enableGridDashedLine(1f, 4f, 0f);
        leftAxis.removeAllLimitLines();
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(true);
        rightAxis.setLabelCount(9, true);
        rightAxis.setAxisMaximum(2000f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setTextSize(10f);
        rightAxis.enableGridDashedLine(1f, 4f, 0f);
    }

    private void initMonitoring() {
        // Hands this activity's context to BatteryMonitor; onCreate calls this near its end.
        BatteryMonitor.init(this);
    }


    /**
     * Requests one interstitial ad and keeps it in interstitialAd. The field is set only when
     * loading succeeds, and it is cleared when the ad is dismissed, fails to show or fails to
     * load, so null means no ad is ready. onResume reloads in that case, and showInterstitialAd
     * then does nothing.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstitial_ads), adRequest, new InterstitialAdLoadCallback() {


            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitial) {
                super.onAdLoaded(interstitial);

                interstitialAd = interstitial;

                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                    }

                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                interstitialAd = null;
            }

        });
    }

    /**
     * Counts launches in launch_count, one per onCreate, until ten have been counted. After that,
     * every launch shows the rate dialog after a one-second delay until is_rated is set. The Later
     * button resets the count to 0, so ten more launches are counted before the prompt returns.
     */
    private void checkRateDialog() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int count = prefs.getInt("launch_count", 0);
        boolean rated = prefs.getBoolean("is_rated", false);
        Log.d("MainActivity", "Dialog" + rated + " " + count);
        if (rated) return;
        if (count < 10) {
            count++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("launch_count", count);
            editor.apply();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRateDialog();
                }
            }, 1000);
        }
    }

    /**
     * Shows a borderless dialog from dialog_no_ads whose action button opens the store listing
     * through a market link. It falls back to a web link when no app handles that scheme, and the
     * close button only dismisses the dialog. The transparent window background lets the layout's
     * own shape show.
     */
    private void showNoAdsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_ads);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(true);

        dialog.findViewById(R.id.bt_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    // google play app will handle market scheme links
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.batterymonitorpro&hl=en"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // if google play is not installed, use normal web link as fallback
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.batterymonitorpro&hl=en"));
                    startActivity(intent);
                }
            }
        });
        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same flow as showNoAdsDialog, using the dialog_upgrade_pro layout; it opens when a locked
     * time range is chosen.
     */
    private void showUpgradeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_upgrade_pro);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(true);

        dialog.findViewById(R.id.bt_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    // google play app will handle market scheme links
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.batterymonitorpro&hl=en"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // if google play is not installed, use normal web link as fallback
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.batterymonitorpro&hl=en"));
                    startActivity(intent);
                }
            }
        });
        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Runs on each tick, after updateBatteryInfo. It makes sure one dataset exists, swaps it when
     * the charging state has flipped, and reloads every point from the current history. It then
     * picks a y maximum from the largest point, reapplies the accent colors when chartNeedsRedraw
     * is set, and redraws. chargeState holds the state from the last swap or from onCreate, so a
     * swap happens only on the first tick after a change.
     */
    private void updateChart() {
        LineData data = chart.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);
            // True only on the first tick after setupChart. The dataset matches the current state,
            // and the checks below then leave it alone if chargeState agrees.
            if (set == null) {
                if (BatteryStatsLog.isCharging()) {
                    set = createChargingDataSet();
                } else {
                    set = createDischargingDataSet();
                }
                data.addDataSet(set);
            }

            // Swap datasets if states changed
            if (!BatteryStatsLog.isCharging() && chargeState == 1) {
                set = createDischargingDataSet();
                data.removeDataSet(0);
                data.addDataSet(set);
                loadingBar.setVisibility(View.VISIBLE);
                chargingRateLayout.setVisibility(View.GONE);
                chargeState = 2;
                chartNeedsRedraw = true;
                Log.d("MainActivity", "Discharging");
            } else if (BatteryStatsLog.isCharging() && chargeState == 2) {
                set = createChargingDataSet();
                data.removeDataSet(0);
                data.addDataSet(set);
                loadingBar.setVisibility(View.VISIBLE);
                chargingRateLayout.setVisibility(View.GONE);
                chargeState = 1;
                chartNeedsRedraw = true;
                Log.d("MainActivity", "Charging");
            }

            // Delayed loading indicator handling
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BatteryStatsLog.getCurrent() > 0 || BatteryStatsLog.isFull()) {
                        loadingBar.setVisibility(View.GONE);
                        chargingRateLayout.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);

            // Update chart data
            currentHistory = BatteryStatsLog.getCurrentHistory();
            // All points are rebuilt on each tick rather than appended, so a new startIndex or
            // xAxisRange takes effect on the next tick.
            set.clear();

            // If the history is no longer than startIndex, the loop adds nothing and the chart
            // stays empty.
            int entryCount = currentHistory.size();
            int maxCurrent = 0;

            // maxCurrent starts at 0, so zero or negative points leave it at 0. After the loop,
            // yAxisMax is chosen from a ladder of thresholds, each giving a step above it with
            // some headroom: 850 is under 900 and gives 1200, 0 gives 100, and anything from 19800
            // up gives 21000.
            for (int i = startIndex; i < entryCount; i++) {
                set.addEntry(new Entry(i - startIndex, (int) currentHistory.get(i)));

                if ((int) currentHistory.get(i) > maxCurrent) {
                    maxCurrent = (int) currentHistory.get(i);
                }
            }

            // Adjust y-axis scaling
            yAxisMax = maxCurrent < 50 ? 100f : maxCurrent < 120 ? 200f :
                    maxCurrent < 250 ? 400f : maxCurrent < 400 ? 600f :
                            maxCurrent < 600 ? 800f : maxCurrent < 750 ? 1000f :
                                    maxCurrent < 900 ? 1200f : maxCurrent < 1200 ? 1600f :
                                            maxCurrent < 1600 ? 2000f : maxCurrent < 2000 ? 2400f :
                                                    maxCurrent < 2600 ? 3000f : maxCurrent < 3800 ? 4000f :
                                                            maxCurrent < 4800 ? 5000f : maxCurrent < 5800 ? 6000f :
                                                                    maxCurrent < 6800 ? 7000f : maxCurrent < 7800 ? 8000f :
                                                                            maxCurrent < 8800 ? 9000f : maxCurrent < 9800 ? 10000f :
                                                                                    maxCurrent < 10800 ? 11000f : maxCurrent < 11800 ? 12000f :
                                                                                            maxCurrent < 12800 ? 13000f : maxCurrent < 13800 ? 14000f :
                                                                                                    maxCurrent < 14800 ? 15000f : maxCurrent < 15800 ? 16000f :
                                                                                                            maxCurrent < 16800 ? 17000f : maxCurrent < 17800 ? 18000f :
                                                                                                                    maxCurrent < 18800 ? 19000f : maxCurrent < 19800 ? 20000f : 21000f;

            // Get axis references
            XAxis xAxis = chart.getXAxis();
            // Both y axes are fetched because the left axis, though disabled, still receives its
            // grid color and maximum below.
            YAxis leftAxis = chart.getAxisLeft();
            YAxis rightAxis = chart.getAxisRight();

            // Update X-axis range
            xAxis.setAxisMaximum(xAxisRange);

            // Color formatting for charging/discharging states
            if (BatteryStatsLog.isCharging() && chartNeedsRedraw) {
                // Runs only on ticks where chartNeedsRedraw is set, so these resource lookups
                // happen on the first tick and after each swap, not every second.
                historyFab.setBackgroundTintList(getResources().getColorStateList(R.color.fabCharging));
                resetFab.setBackgroundTintList(getResources().getColorStateList(R.color.fabCharging));

                // Radio button styling
                radio60sec.setBackground(getDrawable(R.drawable.rbtn_selector_charging));
                radio60sec.setTextColor(getResources().getColorStateList(R.color.color_rbtn_selector_charging));
                radio10min.setBackground(getDrawable(R.drawable.rbtn_selector_charging));
                radio10min.setTextColor(getResources().getColorStateList(R.color.color_rbtn_selector_charging));
                radio60min.setBackground(getDrawable(R.drawable.rbtn_selector_charging));
                radio60min.setTextColor(getResources().getColorStateList(R.color.color_rbtn_selector_charging));
                radio120min.setBackground(getDrawable(R.drawable.rbtn_selector_charging));
                radio120min.setTextColor(getResources().getColorStateList(R.color.color_rbtn_selector_charging));

                // Text color updates
                xAxisTitle.setTextColor(getResources().getColor(R.color.chargingColor));
                yAxisTitle.setTextColor(getResources().getColor(R.color.chargingColor));
                xAxis.setTextColor(getResources().getColor(R.color.chargingColor));
                xAxis.setGridColor(getResources().getColor(R.color.chargingColor));
                rightAxis.setTextColor(getResources().getColor(R.color.chargingColor));
                rightAxis.setGridColor(getResources().getColor(R.color.chargingColor));
                rightAxis.setAxisLineColor(getResources().getColor(R.color.chargingColor));
                leftAxis.setGridColor(getResources().getColor(R.color.chargingColor));

                // Clearing the flag here limits this block to one run per state change.
                chartNeedsRedraw = false;
                colorResetNeeded = 0;
            } else if (!BatteryStatsLog.isCharging() && chartNeedsRedraw) {
                historyFab.setBackgroundTintList(getResources().getColorStateList(R.color.fabDischarging));
                resetFab.setBackgroundTintList(getResources().getColorStateList(R.color.fabDischarging));

                // Radio button styling
                radio60sec.setBackground(getDrawable(R.drawable.rbtn_selector_discharging));
                radio60sec.setTextColor(getResources().getColorStateList(R.color.color_rbtn_selector_discharging));
                radio10min.setBackground(getDrawable(R.drawable.rbtn_selector_discharging));
                radio10min.setTextColor(getResources().getColorStateList(R.color.color_rbtn_selector_discharging));
                radio60min.setBackground(getDrawable(R.drawable.rbtn_selector_discharging));
                radio60min.setTextColor(getResources().getColorStateList(R.color.color_rbtn_selector_discharging));
                radio120min.setBackground(getDrawable(R.drawable.rbtn_selector_discharging));
                radio120min.setTextColor(getResources().getColorStateList(R.color.color_rbtn_selector_discharging));

                // Text color updates
                xAxisTitle.setTextColor(getResources().getColor(R.color.dischargingColor));
                yAxisTitle.setTextColor(getResources().getColor(R.color.dischargingColor));
                xAxis.setTextColor(getResources().getColor(R.color.dischargingColor));
                xAxis.setGridColor(getResources().getColor(R.color.dischargingColor));
                rightAxis.setTextColor(getResources().getColor(R.color.dischargingColor));
                rightAxis.setGridColor(getResources().getColor(R.color.dischargingColor));
                rightAxis.setAxisLineColor(getResources().getColor(R.color.dischargingColor));
                leftAxis.setGridColor(getResources().getColor(R.color.dischargingColor));

                chartNeedsRedraw = false;
                colorResetNeeded = 0;
            }

            // Update Y-axis for both left and right axes
            leftAxis.setAxisMaximum(yAxisMax);
            // Set on every tick so both axes share the same maximum; the left axis stays hidden.
            leftAxis.setEnabled(false);
            rightAxis.setAxisMaximum(yAxisMax);

            // Set appropriate formatters and icons based on charging state
            if (BatteryStatsLog.isCharging()) {
                // Charging formatter and icons
                rightAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        // While charging, right-axis labels show the raw value truncated to an
                        // int.
                        return Integer.toString((int) value);
                    }
                });

                // Charging battery icons based on level
                if (BatteryStatsLog.getLevel() < 21) {
                    // Icon thresholds by level: below 21, 35, 55, 65, 85 and 96 pick the 20, 30,
                    // 50, 60, 80 and 90 icons, and anything higher shows full. A level of 50 falls
                    // under 55 and shows the 50 icon. The discharging branch uses the same
                    // thresholds.
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_20));
                } else if (BatteryStatsLog.getLevel() < 35) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_30));
                } else if (BatteryStatsLog.getLevel() < 55) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_50));
                } else if (BatteryStatsLog.getLevel() < 65) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_60));
                } else if (BatteryStatsLog.getLevel() < 85) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_80));
                } else if (BatteryStatsLog.getLevel() < 96) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_90));
                } else {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_full));
                }
            } else {
                // Discharging formatter and icons
                rightAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        // Discharging labels show the value with its sign flipped, so a gridline
                        // at 400 reads -400.
                        return Integer.toString((int) -value);
                    }
                });

                // Discharging battery icons based on level
                if (BatteryStatsLog.getLevel() < 21) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_20));
                } else if (BatteryStatsLog.getLevel() < 35) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_30));
                } else if (BatteryStatsLog.getLevel() < 55) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_50));
                } else if (BatteryStatsLog.getLevel() < 65) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_60));
                } else if (BatteryStatsLog.getLevel() < 85) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_80));
                } else if (BatteryStatsLog.getLevel() < 96) {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_90));
                } else {
                    historyFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_full));
                }
            }

            // Refresh chart
            chart.notifyDataSetChanged();
            // notifyDataSetChanged recomputes the data bounds after the entries were replaced, and
            // invalidate then schedules the redraw.
            chart.invalidate();
        }
    }

    /**
     * Non-cancelable rate prompt with three choices. Rate now and Never both store is_rated, which
     * makes checkRateDialog return early on every later launch. Later resets launch_count to 0, so
     * counting starts over.
     */
    private void showRateDialog() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_rate_this_app, null);
        builder.setView(mView);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.title_rate_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("is_rated", true);
                editor.apply();
                Intent intent;
                try {
                    // google play app will handle market scheme links
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.batteryanalyzer&hl=en"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // if google play is not installed, use normal web link as fallback
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.batteryanalyzer&hl=en"));
                    startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.title_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("launch_count", 0);
                editor.apply();
                dialog.cancel();
            }
        });
        builder.setNeutralButton(getString(R.string.title_never), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("is_rated", true);
                editor.apply();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(findViewById(R.id.title_love_this_app));
        dialog.show();
    }

    /**
     * Reads the theme and temperature unit from preferences. The theme is applied only when
     * theme_id exists, so a fresh install keeps the theme the activity starts with, and in each
     * pair the second setTheme call is the one that takes effect. In onCreate this runs before
     * setContentView so the inflated views get the theme. When called from onResume, it does not
     * restyle views already shown, but it does reread the temperature unit.
     */
    private void applyTheme() {
        // Theme change
        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        if (prefs.contains("theme_id")) {
            themeId = prefs.getInt("theme_id", 0);
            if (themeId == 0) {
                setTheme(R.style.AppTheme);
                setTheme(R.style.AppTheme_NoActionBar);
            } else if (themeId == 1) {
                setTheme(R.style.AppTheme_dark);
                setTheme(R.style.AppTheme_dark_NoActionBar);
            }
        }

        // Temperature unit
        temperatureUnit = prefs.getInt("unit_temperature", 0);
    }

    /**
     * Opens the chosen screen or external target, then always closes the drawer and returns true,
     * so the item shows as selected; onResume unchecks every item when the user returns. Store
     * links try the market scheme first and fall back to a web link when no app handles it.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_settings) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
        } else if (id == R.id.nav_faq) {
            Intent faqIntent = new Intent(this, FaqActivity.class);
            startActivity(faqIntent);
        } else if (id == R.id.nav_history) {
            Intent historyIntent = new Intent(this, HistoryActivity.class);
            startActivity(historyIntent);
        } else if (id == R.id.nav_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Battery Meter");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "This is a very useful app, you should try it out!\n\n" + "https://play.google.com/store/apps/details?id=com.example.batteryanalyzer&hl=en");
            startActivity(Intent.createChooser(sharingIntent, "Share Using"));
        } else if (id == R.id.nav_more) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
            }
        } else if (id == R.id.nav_rate) {
            Intent intent;
            try {
                // google play app will handle market scheme links
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.batteryanalyzer&hl=en"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // if google play is not installed, use normal web link as fallback
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.batteryanalyzer&hl=en"));
                startActivity(intent);
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reads the design capacity in mAh through reflection on PowerProfile in the platform's
     * internal package, which the public SDK does not expose. Any failure, such as a missing class
     * or method or a result that is not a Double, is caught and printed, and 0 is returned, which
     * onCreate shows as 0 mAh.
     */
    public double getBatteryCapacity(Context context) {
        Object mPowerProfile_ = null;
        double batteryCapacity = 0;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class)
                    .newInstance(context);
            batteryCapacity = (Double) Class
                    .forName(POWER_PROFILE_CLASS)
                    .getMethod("getBatteryCapacity")
                    .invoke(mPowerProfile_);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return batteryCapacity;
    }

    /**
     * Builds the update thread and stores it in the static field but does not start it. Callers
     * name it "started" and call start, as onCreate and onResume do. The loop only posts work to
     * the main handler, so all view access happens on the UI thread, and the one-second sleep sets
     * the pace of the ticks.
     */
    public void startUpdateThread() {
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread's name is its stop signal: onPause, onDestroy and stopBatteryThreads
                // rename it "stopped", and the loop exits once it wakes from its current sleep, so
                // it can run at most one more tick after being stopped. Each loop reads its own
                // thread's name, so a newer thread in updateThread does not keep it running.
                while (!Thread.currentThread().getName().equals("stopped")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateBatteryInfo();
                            updateChart();
                        }
                    });
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the sleep short and is printed; the loop goes on
                        // until the thread's name changes.
                        e.printStackTrace();
                    }
                }
            }
        });
        updateThread.setName("started");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        // Runs before setContentView so the theme applies to the inflated layout.
        applyTheme();

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // From API 33 on, the notification permission must be requested at runtime. 127 is the
        // request code, and the log records only whether a request was made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String notificationPermission;
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 127);
                notificationPermission = "False 2";
            } else {
                notificationPermission = "True 3";
            }
            Log.d("Notification", notificationPermission);
        }

        // BatteryStatsLog is static and may already be set up in this process, so it is
        // initialized only when it is not.
        if (!BatteryStatsLog.isInitialized()) {
            BatteryStatsLog.initialize();
        }

        // Tells the service that the screen is showing. onDestroy clears it, and onResume sets it
        // again after a pause.
        BatteryService.activityRunning = true;

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        // Ads integration
        adView = findViewById(R.id.adView);

        // The banner stays hidden until an ad has loaded, when the listener makes it visible.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        loadInterstitialAd();

        // Makes updateChart apply the accent colors on its first tick.
        chartNeedsRedraw = true;


        historyFab = findViewById(R.id.fab_history);

        resetFab = findViewById(R.id.fab_reset);
        // The capacity is read once here, not on each tick.
        capacityText = (int) getBatteryCapacity(this) + " mAh";
        chargingRateLayout = findViewById(R.id.linearlayout_chargingrate);
        loadingBar = findViewById(R.id.progressBar);

        chargingRateView = findViewById(R.id.textView_charging_rate);
        chargedUsedView = findViewById(R.id.textView_charged_used);
        levelChangedView = findViewById(R.id.textView_level_changed_time);
        statusView = findViewById(R.id.textView_status);
        pluggedView = findViewById(R.id.textView_plugged);
        levelView = findViewById(R.id.textView_level);
        healthView = findViewById(R.id.textView_health);
        voltageView = findViewById(R.id.textView_voltage);
        temperatureView = findViewById(R.id.textView_temperature);
        technologyView = findViewById(R.id.textView_technology);
        capacityView = findViewById(R.id.textView_battery_capacity);
        maxView = findViewById(R.id.textView_max);
        minView = findViewById(R.id.textView_min);
        cpuTempView = findViewById(R.id.textView_cpu_temp);
        ramView = findViewById(R.id.textView_ram);
        cpuTempTitleView = findViewById(R.id.textView_cpu_temp_title);

        // The rate area stays hidden behind the progress bar until the delayed check in
        // updateChart sees a positive current or a full battery.
        loadingBar.setVisibility(View.VISIBLE);
        chargingRateLayout.setVisibility(View.GONE);

        // Seeds chargeState with the current state so the first tick does not count as a swap.
        chargeState = BatteryStatsLog.isCharging() ? 1 : 2;

        xAxisTitle = findViewById(R.id.xAxis_title);
        yAxisTitle = findViewById(R.id.yAxis_title);
        xAxisTitle.setText("← Seconds →");

        timeRangeGroup = findViewById(R.id.radioGroup1);

        // Each case sets startIndex, xAxisRange, the axis title and timeUnit together, and the
        // next tick redraws with them. The seconds view plots history from initialStartIndex over
        // 60 points, and the minutes view plots from index 0 over 600 points.
        timeRangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radio60sec:
                        startIndex = initialStartIndex;
                        xAxisRange = 59f;
                        xAxisTitle.setText("← Seconds →");
                        timeUnit = 1;
                        break;
                    case R.id.radio10min:
                        startIndex = 0;
                        xAxisRange = 599f;
                        xAxisTitle.setText("← Minutes →");
                        timeUnit = 10;
                        showInterstitialAd();
                        break;
                    case R.id.radio60min:
                    // The two longer ranges are locked. The group is set back to the seconds or
                    // minutes button based on timeUnit, and check fires this listener again with
                    // that case, which reapplies its settings before the upgrade dialog opens.
                    case R.id.radio120min:
                        timeRangeGroup.check(timeUnit == 1 ? R.id.radio60sec : R.id.radio10min);
                        showUpgradeDialog();
                        break;
                }
            }
        });


        radio60sec = findViewById(R.id.radio60sec);
        radio10min = findViewById(R.id.radio10min);
        radio60min = findViewById(R.id.radio60min);
        radio120min = findViewById(R.id.radio120min);

        setupChart();
        // The chart must exist before the thread starts, because each tick's posted work calls
        // updateChart.
        startUpdateThread();
        updateThread.setName("started");
        updateThread.start();

        historyFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                PackageManager manager = getPackageManager();
                // The power usage screen opens only when some app resolves the intent, so
                // startActivity cannot throw ActivityNotFoundException here. The interstitial is
                // tried either way.
                if (manager.resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                }
                showInterstitialAd();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navHeader = findViewById(R.id.nav_header);

        // Starting service
        if (!BatteryService.serviceRunning) {
            // Runs only when the service flag is clear: BatteryStatsLog is started and constructed
            // with initial values before the foreground service is launched.
            BatteryStatsLog.start();
            new BatteryStatsLog(true, false, 0, 0, 0, 0, 0, "", "");
            startForegroundService(new Intent(this, BatteryService.class));
        }

        // Sends a broadcast with an app-defined action each time this screen is created.
        Intent intent = new Intent();
        intent.setAction("com.dalravo.BATTERY_ANALYZER");
        sendBroadcast(intent);

        // Opens HistoryActivity and then tries to show the interstitial.
        resetFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent history = new Intent(MainActivity.this, HistoryActivity.class);
                startActivity(history);
                showInterstitialAd();
            }
        });

        // Stores closed_by_user as false, replacing the true left by a stop-and-exit.
        saveClosedByUser("open");
        initMonitoring();
        checkRateDialog();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Stops the loop of the thread started last; it ends after its current sleep.
        updateThread.setName("stopped");
        BatteryService.activityRunning = false;
        active = false;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();
        AlertDialog.Builder builder;
        // After a yes, stop and exit stops the update and notification threads, records the exit
        // and finishes the activity.
        if (id == R.id.action_stop_exit) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_stop_exit);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopBatteryThreads();
                    saveClosedByUser("exit");
                    MainActivity.this.finish();
                }
            };
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        } else if (id == R.id.action_settings) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
        } else if (id == R.id.action_reset) {
            // The reset is left to the service through statsResetRequested. This side only shows
            // the loading bar until the delayed check in updateChart hides it again.
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.action_reset_data);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BatteryService.statsResetRequested = true;
                    loadingBar.setVisibility(View.VISIBLE);
                    chargingRateLayout.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, getString(R.string.title_data_reset), Toast.LENGTH_SHORT).show();
                }
            };
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
        // Calls super for every item, so the items handled above also get the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Tells onResume that the loop was stopped and must be started again.
        paused = true;
        // The loop ends after its current sleep. onResume starts a new one at once.
        updateThread.setName("stopped");
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Rereads the temperature unit, so a change made in settings applies on return.
        applyTheme();
        // Counts every resume, including the one right after onCreate.
        incrementDialogCounter();

        if (adView != null) {
            adView.resume();
        }

        // A used or failed ad leaves the field null, so a fresh one is requested here.
        if (interstitialAd == null) {
            loadInterstitialAd();
        }

        if (paused) {
            // The paused loop may still be sleeping; it ends by its own name, so a new thread is
            // started now. A Thread object cannot be started twice, so startUpdateThread builds a
            // fresh one.
            startUpdateThread();
            updateThread.setName("started");
            updateThread.start();
            paused = false;
            BatteryService.activityRunning = true;
        }
        // Unchecks every drawer item that onNavigationItemSelected may have left selected.
        NavigationView nav = findViewById(R.id.nav_view);
        nav.getMenu().findItem(R.id.nav_settings).setChecked(false);
        nav.getMenu().findItem(R.id.nav_history).setChecked(false);
        nav.getMenu().findItem(R.id.nav_faq).setChecked(false);
        nav.getMenu().findItem(R.id.nav_share).setChecked(false);
        nav.getMenu().findItem(R.id.nav_rate).setChecked(false);
        nav.getMenu().findItem(R.id.nav_more).setChecked(false);
        super.onResume();
    }

    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(MainActivity.this);
        }
    }

    /**
     * Signals the update and notification threads to stop by naming them "stopped".
     */
    protected void stopBatteryThreads() {
        // Besides renaming both threads, this clears the service flags. The next onCreate checks
        // serviceRunning and starts the service again.
        updateThread.setName("stopped");
        BatteryService.notificationThread.setName("stopped");
        BatteryService.notificationActive = false;
        BatteryService.serviceRunning = false;
    }
}
