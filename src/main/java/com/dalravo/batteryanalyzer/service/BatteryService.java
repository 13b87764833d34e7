/*
 * Runs as a foreground service that polls battery state about once per second on a background
 * thread. It keeps a persistent notification showing the current draw, the session's change in
 * level and its duration, temperatures and free RAM. On each tick the thread calls
 * updateBatteryStats, which reads the sticky battery broadcast, tracks a charging or discharging
 * session through chargeState, averages current over five samples and formats the status strings.
 * updateNotification then builds the notification from those shared fields. Sessions are saved as
 * JSON in the "history" preferences every thirty ticks, written to HistoryDatabase when the charge
 * state flips, a reset is requested or the service is destroyed, and restored on start if the
 * saved one was interrupted shortly before.
 */
package com.dalravo.batteryanalyzer.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalravo.batteryanalyzer.activity.MainActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import database.HistoryDatabase;
import battery.BatteryStatsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryService extends Service {

    /**
     * The polling thread; its name doubles as its run flag, so it must keep the name set before
     * start for the loop to keep running.
     */
    public static Thread notificationThread;
    /**
     * preferencesPending starts true so the first notification update loads preferences;
     * cpuTempEnabled is cleared for good once a CPU reading falls out of range.
     */
    public static boolean preferencesPending = true, cpuTempEnabled = true, notificationActive;
    public static NotificationManager notificationManager;
    public static boolean serviceRunning, statsResetRequested, activityRunning;
    protected int chargeStatus, importanceLevel, iconResId, channelImportance, themeId, tempUnit, tempIconMode, chargeGain, chargeGainBase, elapsedSeconds, sessionSeconds, sessionMinutes, sessionHours, sessionDays, averageCurrent, levelDelta, pluggedState;
    protected float cpuTemp, batteryTemp;
    protected boolean microAmpUnits;
    protected String iconName, notificationText;
    /**
     * chargeState is 0 before the first tick, 1 while discharging and 2 while charging;
     * pluggedSource and the raw readings are refreshed from the battery broadcast each tick.
     */
    private int startLevel, endLevel, chargeState, batteryLevel, pluggedSource, batteryTempRaw, currentNow, cpuTempRaw;
    /**
     * Both are epoch milliseconds; lastUpdateTime is saved as "ltime" so restoreSession can
     * measure how long the service was away.
     */
    private long sessionStartTime, lastUpdateTime;
    /**
     * fullReported becomes true once the level reaches 100 while charging, and from then on the
     * calendar is no longer refreshed, which freezes the session's end time and duration at that
     * moment.
     */
    private boolean isCharging, isFull, fullReported;
    private String currentText, statusText, durationText, ramText, startTimeText, endTimeText, dateText;
    private DecimalFormat decimalFormat;
    private SimpleDateFormat timeFormat, dateFormat;
    /**
     * Holds up to five absolute current readings as Integers; a full window is averaged and its
     * oldest entry dropped, so each later tick averages the newest five.
     */
    private List currentSamples;
    protected int sampleCounter;

    protected boolean lockscreenNotification;

    protected BatteryStatsLog statsSnapshot;
    private Calendar calendar;

    /**
     * Both date formats use Locale.US, so the stored time and date strings do not depend on the
     * device locale; the time format is 12-hour with an AM/PM marker.
     */
    public BatteryService() {
        currentSamples = new ArrayList();
        sampleCounter = 0;
        durationText = "";
        isCharging = false;
        decimalFormat = new DecimalFormat("#.##");
        isFull = false;
        lockscreenNotification = true;
        tempIconMode = 0;
        tempUnit = 0;
        timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
        dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        chargeState = 0;
        fullReported = false;
        averageCurrent = 0;
        themeId = 0;
        notificationText = "";
    }

    /**
     * The channel id must match the one passed to NotificationCompat.Builder in
     * updateNotification; the importance comes from channelImportance, which loadPreferences sets,
     * and the null sound keeps the once-per-second updates silent.
     */
    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                "com.example.batteryanalyzer",
                "Battery Analyzer",
                channelImportance);
        serviceChannel.setSound(null, null);
        serviceChannel.setDescription("Channel of Battery Analyzer");
        // Uses the static notificationManager, so updateNotification must assign it before calling
        // this method.
        notificationManager.createNotificationChannel(serviceChannel);
    }

    private void startNotificationThread() {
        notificationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //BatteryService work here
                synchronized (this) {
                    // The thread's name is the only stop condition, so renaming the thread ends
                    // the loop; each loop reads its own thread's name. An interrupt is logged and
                    // the loop keeps going.
                    while(Thread.currentThread().getName().equals("show_notification")) {
                        updateBatteryStats();
                        if(notificationActive) {
                            updateNotification();
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs only after the loop has ended: clearing serviceRunning lets a later
                // onStartCommand start a fresh thread, and notification id 4000 is the same one
                // passed to startForeground.
                serviceRunning = false;
                notificationActive = false;
                stopForeground(true);
                stopSelf();
                notificationManager.cancel(4000);
            }
        });

        // Both flags are set before the thread starts, so an onStartCommand arriving right
        // afterwards sees serviceRunning and does not start a second thread.
        notificationActive = true;
        serviceRunning = true;

        notificationThread.setName("show_notification");
        notificationThread.start();
    }

    private void updateBatteryStats() {
        // With a null receiver this call registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED intent; if it is null, the readings from the previous tick are
        // kept.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);

        if(batteryIntent != null) {
            chargeStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            pluggedSource = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // The temperature extra is in tenths of a degree Celsius, e.g. 315 means 31.5 °C;
            // updateNotification converts it.
            batteryTempRaw = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // Counts the device as charging whenever a power source is plugged in, even if the
            // status extra reports not charging.
            isCharging = chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    || chargeStatus == BatteryManager.BATTERY_STATUS_FULL
                    || pluggedSource == BatteryManager.BATTERY_PLUGGED_AC
                    || pluggedSource == BatteryManager.BATTERY_PLUGGED_USB
                    || pluggedSource == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            isFull = chargeStatus == BatteryManager.BATTERY_STATUS_FULL;
        }

        if(batteryManager != null) {
            // The raw value's unit depends on the device; its sign is dropped below, and the
            // sample average decides whether it is treated as mA or µA.
            currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        }

        //Handle states between charging and discharging
        if(chargeState == 2 && !isCharging && pluggedSource == 0) {
            //unplugged, store the last session and clear samples
            flushHistory();
            currentSamples.clear();
            BatteryStatsLog.clearSamples();
            fullReported = false;
            chargeState = 1;

            startLevel = endLevel = batteryLevel;
            calendar = Calendar.getInstance();
            sessionStartTime = calendar.getTimeInMillis();
            startTimeText = timeFormat.format(calendar.getTime());
            dateText = dateFormat.format(calendar.getTime());
            endTimeText = startTimeText;
            durationText = "0 sec";
            statusText  = "0%  0 sec";
            chargeGain = chargeGainBase = 0;

        } else if(chargeState == 1 && isCharging) {
            //plugged, store the last session, reset session data and clear samples
            pluggedState = 0;
            flushHistory();
            currentSamples.clear();
            BatteryStatsLog.clearSamples();
            fullReported = false;
            chargeState = 2;

            startLevel = endLevel = batteryLevel;
            calendar = Calendar.getInstance();
            sessionStartTime = calendar.getTimeInMillis();
            startTimeText = timeFormat.format(calendar.getTime());
            dateText = dateFormat.format(calendar.getTime());
            endTimeText = startTimeText;
            durationText = "0 sec";
            statusText  = "0%  0 sec";
            chargeGain = chargeGainBase = 0;

        } else if(chargeState == 0 && !isCharging) {
            //state is not set and the device is discharging
            currentSamples.clear();
            BatteryStatsLog.clearSamples();
            fullReported = false;
            chargeState = 1;

            //restore an interrupted session if there is one, otherwise start a new one
            if (restoreSession()) {
                startLevel = endLevel = batteryLevel;
                calendar = Calendar.getInstance();
                sessionStartTime = calendar.getTimeInMillis();
                startTimeText = timeFormat.format(calendar.getTime());
                dateText = dateFormat.format(calendar.getTime());
                endTimeText = startTimeText;
                durationText = "0 sec";
                statusText  = "0%  0 sec";
                chargeGain = chargeGainBase = 0;
            }

        } else if(chargeState == 0 && isCharging) {
            //state is not set and the device is charging
            currentSamples.clear();
            BatteryStatsLog.clearSamples();
            fullReported = false;
            chargeState = 2;

            //restore an interrupted session if there is one, otherwise start a new one
            if (restoreSession()) {
                startLevel = endLevel = batteryLevel;
                calendar = Calendar.getInstance();
                sessionStartTime = calendar.getTimeInMillis();
                startTimeText = timeFormat.format(calendar.getTime());
                dateText = dateFormat.format(calendar.getTime());
                endTimeText = startTimeText;
                durationText = "0 sec";
                statusText  = "0%  0 sec";
                chargeGain = chargeGainBase = 0;
            }

        } else if (statsResetRequested) {
            //store the last session and reset the stats when requested
            flushHistory();
            currentSamples.clear();
            BatteryStatsLog.clearSamples();

            startLevel = endLevel = batteryLevel;
            calendar = Calendar.getInstance();
            sessionStartTime = calendar.getTimeInMillis();
            startTimeText = timeFormat.format(calendar.getTime());
            dateText = dateFormat.format(calendar.getTime());
            endTimeText = startTimeText;
            durationText = "0 sec";
            statusText  = "0%  0 sec";
            chargeGain = chargeGainBase = 0;

            statsResetRequested = false;
        }

        //Read additional stats
        ramText = readMemoryInfo();
        if(cpuTempEnabled) {
            cpuTempRaw = readCpuTemp();
            // readCpuTemp returns 0 on any failure, so an unreadable thermal file also disables
            // CPU readings through the lower bound.
            if(cpuTempRaw < 1 || cpuTempRaw > 1000000) {
                //If the value is out of bounds, disable further reads
                cpuTempEnabled = false;
            }
        }

        // Reset every tick, so ticks that are still filling the window or that see a full battery
        // record 0 in BatteryStatsLog.
        averageCurrent = 0;

        //Get battery level for this moment
        endLevel = batteryLevel;
        levelDelta = endLevel - startLevel;

        // While full, no samples are added and the window keeps its contents until charging or
        // discharging resumes.
        if(!isFull) {
            int current = Math.abs(currentNow);
            currentSamples.add(current);

            if(currentSamples.size() == 5) {
                //We have five samples
                int currentNowAvg = 0;

                //Calculate the average of the currentSamples
                for(int i=0; i<5; i++) {
                    currentNowAvg += (int) currentSamples.get(i);
                }
                currentNowAvg = (currentNowAvg / 5);
                // Averages above 30000 are taken as microamperes; the flag is also persisted so
                // the choice survives restarts. Example: readings averaging 1,200,000 switch the
                // flag on and display 1200 mA, shown as -1200 mA while discharging.
                if(currentNowAvg > 30000 && !microAmpUnits) {
                    microAmpUnits = true;
                    enableMicroAmpPref();
                }
                currentNowAvg = (microAmpUnits) ? currentNowAvg / 1000 : currentNowAvg;
                currentText = (isCharging) ? currentNowAvg + " mA" : -currentNowAvg + " mA";
                averageCurrent = currentNowAvg;

                currentSamples.remove(0);
            } else {
                //Display while measuring
                currentText = "Measuring ";
            }

            //Update the time and duration of this session
            if(fullReported != true) {
                calendar = Calendar.getInstance();
            }
            lastUpdateTime = calendar.getTimeInMillis();
            endTimeText = timeFormat.format(calendar.getTime());
            // Splits the elapsed time into units. Example: 93784 s gives 4 sec, then 1563 min
            // leaves 3 min, 26 hours leaves 2 hours, and 1 day, formatted as "1 day 2 hours 3 min
            // 4 sec".
            elapsedSeconds = (int) ((calendar.getTimeInMillis() - sessionStartTime) / 1000);
            dateText = dateFormat.format(calendar.getTime());
            sessionSeconds = elapsedSeconds % 60;
            elapsedSeconds = elapsedSeconds / 60;
            sessionMinutes = elapsedSeconds % 60;
            elapsedSeconds = (elapsedSeconds / 60);
            sessionHours = elapsedSeconds % 24;
            sessionDays = (elapsedSeconds / 24);

            durationText = "";
            if(isCharging) {
                if(sessionDays > 1) {
                    durationText = sessionDays + " days ";
                } else if(sessionDays == 1) {
                    durationText = sessionDays + " day ";
                }
                if(sessionHours > 1) {
                    durationText += sessionHours + " hours ";
                } else if(sessionHours == 1) {
                    durationText += sessionHours + " hour ";
                }
                if(sessionMinutes > 0) {
                    durationText += sessionMinutes + " min ";
                }
                // Seconds are appended whenever non-negative, so a brand-new session still shows
                // "0 sec" while days, hours and minutes are omitted when zero.
                if(sessionSeconds >= 0) {
                    durationText += sessionSeconds + " sec";
                }

                // The "+" marks a gain while charging, e.g. start 40 and now 55 gives "+15%  1
                // hour 3 min 0 sec"; a negative delta prints its own minus sign.
                statusText = (levelDelta >= 0) ? "+" + levelDelta + "%  " + durationText : levelDelta + "%  " + durationText;
            } else {
                if(sessionDays > 1) {
                    durationText = sessionDays + " days ";
                } else if(sessionDays == 1) {
                    durationText = sessionDays + " day ";
                }
                if(sessionHours > 1) {
                    durationText += sessionHours + " hours ";
                } else if(sessionHours == 1) {
                    durationText += sessionHours + " hour ";
                }
                if(sessionMinutes > 0) {
                    durationText += sessionMinutes + " min ";
                }
                if(sessionSeconds >= 0) {
                    durationText += sessionSeconds + " sec";
                }

                statusText  = levelDelta + "%  " + durationText;
            }

            // Latching fullReported here stops the calendar refresh above on later ticks, so the
            // shown end time stays at the moment the battery first read 100.
            if(batteryLevel == 100 && isCharging) {
                //Full Charge
                fullReported = true;
                if(startLevel == 100) {
                    // When the session started at 100 the delta is 0, so the status reads "+0%"
                    // followed by the duration.
                    statusText  = "+" + levelDelta + "%  " + durationText;
                }
            }
        } else {
            //Fully charged
            currentText = "Full";

            if(fullReported != true) {
                calendar = Calendar.getInstance();
            }

            //Update the time and duration of this session
            lastUpdateTime = calendar.getTimeInMillis();
            endTimeText = timeFormat.format(calendar.getTime());
            // Unlike the branch above, days are not split off, so hours keep counting past 24;
            // 93784 s is shown as "26 hours 3 min 4 sec".
            elapsedSeconds = (int) ((calendar.getTimeInMillis() - sessionStartTime) / 1000);
            dateText = dateFormat.format(calendar.getTime());
            sessionSeconds = elapsedSeconds % 60;
            elapsedSeconds = elapsedSeconds / 60;
            sessionMinutes = elapsedSeconds % 60;
            sessionHours = elapsedSeconds / 60;

            durationText = "";
            if(isCharging) {
                if(sessionHours == 1) {
                    durationText = sessionHours + " hour ";
                } else if(sessionHours > 1) {
                    durationText = sessionHours + " hours ";
                }
                if(sessionMinutes > 0) {
                    durationText += sessionMinutes + " min ";
                }
                if(sessionSeconds >= 0) {
                    durationText += sessionSeconds + " sec";
                }

                statusText = (levelDelta >= 0) ? "+" + levelDelta + "%  " + durationText : levelDelta + "%  " + durationText;
            } else {
                if(sessionHours == 1) {
                    durationText = sessionHours + " hour ";
                } else if(sessionHours > 1) {
                    durationText = sessionHours + " hours ";
                }
                if(sessionMinutes > 0) {
                    durationText += sessionMinutes + " min ";
                }
                if(sessionSeconds >= 0) {
                    durationText += sessionSeconds + " sec";
                }

                statusText  = levelDelta + "%  " + durationText;
            }

            if(batteryLevel == 100 && isCharging) {
                //Full Charge
                fullReported = true;
                if(startLevel == 100) {
                    statusText  = "+" + levelDelta + "%  " + durationText;
                }
            }
        }

        // Adds one value per tick, including the 0 recorded while measuring or full.
        BatteryStatsLog.addSample(averageCurrent);

        if(activityRunning) {
            // While MainActivity is not running, the previous snapshot is left unchanged.
            statsSnapshot = new BatteryStatsLog(isCharging, isFull, pluggedSource, batteryLevel, batteryTempRaw, averageCurrent, cpuTempRaw, ramText, statusText);
        }
        // Remembers this tick's plug source; saveSession stores it as "plugged", and
        // restoreSession compares it with the next source.
        pluggedState = pluggedSource;

        sampleCounter = sampleCounter + 1;
        // saveSession therefore runs on every 30th tick, roughly every thirty seconds given the
        // one-second sleep.
        if(sampleCounter > 29) {
            saveSession();
            sampleCounter = 0;
        }
    }

    //Get the temperature of the CPU
    private int readCpuTemp() {
        int cpuTemp;
        try {
            // Reads the first line of thermal zone 0; depending on the device it holds whole
            // degrees or millidegrees Celsius, and updateNotification tells them apart by the 1000
            // threshold.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/devices/virtual/thermal/thermal_zone0/temp")), 1000);
            String line = br.readLine();
            br.close();
            cpuTemp = Integer.parseInt(line);
            return(cpuTemp);
        } catch (Exception e) {
            // Returning 0 for missing files and parse errors makes updateBatteryStats disable
            // further reads.
            return(0);
        }
    }

    //Get the available RAM of the device
    private String readMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        if(activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }

        // availMem is in bytes and dividing by 1048576 gives MiB. Example: 3072 MiB exceeds 1023
        // and becomes "3 GB", while 512.7 is truncated to "512 MB".
        float memory = memoryInfo.availMem / 1048576f;
        String availMem = (memory > 1023) ? decimalFormat.format(memory / 1024) + " GB" : (int)memory + " MB";
        return availMem;
    }

    private void loadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Defaults to true, which makes updateNotification hide the notification on the lock
        // screen with VISIBILITY_SECRET.
        lockscreenNotification = sharedPreferences.getBoolean("lockscreen_notification", true);
        importanceLevel = sharedPreferences.getInt("notification_importance_level", 0);
        tempIconMode = sharedPreferences.getInt("statusbar_icon_temperature", 0);
        themeId = sharedPreferences.getInt("theme_id", 0);
        tempUnit = sharedPreferences.getInt("unit_temperature", 0);
        microAmpUnits = sharedPreferences.getBoolean("is_micro_amp", false); //mA by default, set to true once the average is greater than 30000

        // Maps the stored choice to a channel importance: 1 high, 2 low, 3 minimum, and 0 or any
        // other value default.
        if(importanceLevel != 0) {
            //Define the importance level based on user-input if it was not set to AUTO
            if (importanceLevel == 1) {
                channelImportance = NotificationManager.IMPORTANCE_HIGH;
            } else if (importanceLevel == 2) {
                channelImportance = NotificationManager.IMPORTANCE_LOW;
            } else if (importanceLevel == 3) {
                channelImportance = NotificationManager.IMPORTANCE_MIN;
            } else {
                //none selected, default is IMPORTANCE_DEFAULT
                channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            }
        } else {
            //automatic (default)
            channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
        }

        //Preferences loaded
        preferencesPending = false;
    }

    //Restore the saved session if it was interrupted recently; returns true when a new session has to be started
    private boolean restoreSession() {
        // The return value is inverted: true means the caller must start a new session, false
        // means the session fields were filled from the saved JSON.
        HistoryDatabase database = new HistoryDatabase(this);
        try {
            SharedPreferences sharedPreferences = this.getSharedPreferences("history", Context.MODE_PRIVATE);
            String json = sharedPreferences.getString("data", "empty");
            // "empty" is the default for the "data" key, so a missing or cleared checkpoint starts
            // a new session.
            if(json != null && json.equals("empty")) {
                //no saved session
                return true;
            }

            JSONObject historyEntry = new JSONObject(json);

            // Seconds since the last saved tick; the local levelDelta below is distinct from the
            // field of the same name.
            long timeElapsed = (System.currentTimeMillis() - historyEntry.getLong("ltime")) / 1000;
            int levelDelta = batteryLevel - historyEntry.getInt("elevel");
            int chargeMethod = historyEntry.getInt("plugged");

            // A saved session that sat at 100 with equal start and end times starts a new one and
            // is neither written to the database nor cleared here.
            if(historyEntry.getInt("slevel") == 100 && historyEntry.getInt("elevel") == 100 && (historyEntry.getString("stime").equals(historyEntry.getString("etime")))) {
                //the saved session was already full, start a new one
                return true;
            }

            // && binds tighter than ||, so the same plug source is required together with either a
            // gap under 121 s or a gap under 1201 s with less than 5 points of change. Example: a
            // gap of 600 s with a 3-point change is restored, while an 8-point change is written
            // to history instead.
            if(timeElapsed < 121 && chargeMethod == pluggedSource || levelDelta < 5 && timeElapsed < 1201 && chargeMethod == pluggedSource) {
                startLevel = historyEntry.getInt("slevel");
                endLevel = historyEntry.getInt("elevel");
                dateText = historyEntry.getString("date");
                pluggedState = historyEntry.getInt("plugged");
                durationText = historyEntry.getString("rtime");
                startTimeText = historyEntry.getString("stime");
                endTimeText = historyEntry.getString("etime");
                // Restoring "itime" keeps the elapsed duration measured from the original start,
                // so the next tick continues the old session's clock.
                sessionStartTime = historyEntry.getLong("itime");
                return false;
            } else {
                //the saved session is over, store it in the history
                if(!(historyEntry.getString("stime") == null) && !(historyEntry.getString("etime") == null)) {
                    //Prevent insertion of history when the state was null
                    database.insertHistory(historyEntry.getInt("slevel"), historyEntry.getInt("elevel"), historyEntry.getInt("plugged"), historyEntry.getString("date"), historyEntry.getString("rtime"), historyEntry.getString("stime"), historyEntry.getString("etime"));
                }
                //clear the charge history after storing it into disk
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Clearing the preferences removes the checkpoint so the same session is not
                // inserted twice.
                editor.clear();
                editor.apply();
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Malformed JSON also ends here, so the caller starts a new session.
        return true;
    }

    private void saveSession() {
        //Encode details of the session and save them to the preferences
        JSONObject saveitem = new JSONObject();
        try {
            // The key names must match the ones restoreSession reads; values are the session
            // fields as of this tick.
            saveitem.put("slevel", startLevel);
            saveitem.put("elevel", endLevel);
            saveitem.put("plugged", pluggedState);
            saveitem.put("date", dateText);
            saveitem.put("rtime", durationText);
            saveitem.put("stime", startTimeText);
            saveitem.put("etime", endTimeText);
            saveitem.put("itime", sessionStartTime);
            saveitem.put("ltime", lastUpdateTime);
            SharedPreferences sharedPreferences = this.getSharedPreferences("history", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("data", saveitem.toString());
            // apply() writes asynchronously, so this per-thirty-tick checkpoint does not block the
            // polling thread on disk I/O.
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void flushHistory() {
        HistoryDatabase database = new HistoryDatabase(this);
        // startTimeText stays null until the first tick sets up a session, so destroying the
        // service earlier writes no row but still clears the checkpoint.
        if(!(startTimeText == null) && !(endTimeText == null)) {
            //Prevent insertion of history when the state was null
            database.insertHistory(startLevel, endLevel, pluggedState, dateText, durationText, startTimeText, endTimeText);
        }
        //clear the charge history after storing it into disk
        SharedPreferences sharedPreferences = this.getSharedPreferences("history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Persists the µA decision so the next loadPreferences reads is_micro_amp as true.
     */
    private void enableMicroAmpPref() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_micro_amp", true);
        editor.apply();
    }

    private void updateNotification() {

        if(preferencesPending) {
            //Load preferences if needed once
            loadPreferences();
        }

        // Assigned before createNotificationChannel, which depends on it; the static field is also
        // used by the polling thread to cancel the notification.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // CLEAR_TOP and CLEAR_TASK make tapping the notification open MainActivity in a fresh
        // task; FLAG_IMMUTABLE marks the PendingIntent as not modifiable, as newer Android
        // versions require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.example.batteryanalyzer");

        createNotificationChannel();

        notificationText = "";
        // tempUnit 0 selects Celsius and any other value Fahrenheit. Example: a raw 315 gives 31.5
        // °C, or 315 × 0.18 + 32 = 88.7 °F.
        if (tempUnit == 0) {
            //Celcius
            batteryTemp = (float)batteryTempRaw / 10;
            notificationText += "Battery: " + batteryTemp + "°C";

            if (cpuTempEnabled) {
                // The assignment inside the expression stores cpuTemp for the icon choice below. A
                // raw 45000 is read as millidegrees and gives 45.0 °C, while a raw 45 is read as
                // whole degrees and gives 45 °C.
                notificationText = (cpuTempRaw > 1000) ? notificationText + "  CPU: " + (cpuTemp = (float) cpuTempRaw / 1000) + "°C"
                        : notificationText + "  CPU: " + (int) (cpuTemp = cpuTempRaw) + "°C";
            } else {
                notificationText += " ";
            }
        } else {
            //Fahrenheit
            batteryTemp = batteryTempRaw * 0.18f + 32;
            notificationText += "  Battery: " + decimalFormat.format(batteryTemp) + "°F";

            if (cpuTempEnabled) {
                // Same threshold in Fahrenheit: 45000 × 0.0018 + 32 and 45 × 1.8 + 32 both give
                // 113 °F.
                notificationText = (cpuTempRaw > 1000) ? notificationText + "  CPU: " + decimalFormat.format(cpuTemp = cpuTempRaw * 0.0018f + 32) + "°F"
                        : notificationText + "  CPU: " + decimalFormat.format(cpuTemp = cpuTempRaw * 1.8f + 32) + "°F";
            } else {
                notificationText += " ";
            }
        }

        notificationText += "  RAM: " + ramText;

        if(lockscreenNotification) {
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        } else {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        // The icon is the drawable named "c" plus the rounded temperature in the chosen unit, e.g.
        // 31.5 °C gives "c32". When CPU reading is disabled, cpuTemp keeps its last value and
        // starts at 0.
        switch (tempIconMode) {
            case 0:
                //Battery
                iconName = "c" + Math.round(batteryTemp);
                break;
            case 1:
                //CPU
                iconName = "c" + Math.round(cpuTemp);
                break;
            default:
                iconName = "cnull";
                break;
        }

        // getIdentifier resolves the drawable by name at runtime; a name with no matching drawable
        // resolves to 0.
        iconResId = getResources().getIdentifier(iconName, "drawable", getPackageName());

        builder.setSmallIcon(iconResId); //Set icon
        builder.setContentTitle(currentText + "  " + statusText);
        builder.setContentText(notificationText);
        builder.setContentIntent(pendingIntent); //Set pending intent
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        // A fixed timestamp of 0 keeps the per-second rebuild from showing a fresh time on every
        // update.
        builder.setWhen(0L);

        // Calling startForeground every tick with the same id 4000 replaces the notification in
        // place instead of stacking new ones.
        startForeground(4000, builder.build()); //Run in the foreground with the built notification
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        themeId = sharedPreferences.getInt("theme_id", 0);
        Log.d("BatteryService", "Service Started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Writes the session in progress to the database and clears the checkpoint, so a later
        // start begins a new session.
        flushHistory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //serviceRunning is reset to false when the notification thread ends
        if(!serviceRunning) {
            startNotificationThread();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }
}
