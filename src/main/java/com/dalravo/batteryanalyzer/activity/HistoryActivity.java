/*
 * Reads every stored session from HistoryDatabase in onCreate, turns each row into a three-line
 * string with describeSession, and shows the strings in a plain ListView through an ArrayAdapter.
 * The column order of HistoryDatabase.getHistory fixes the argument order of describeSession.
 * applyTheme is shared with FaqActivity and has to run before setContentView in both, or the
 * layout inflates in the manifest theme.
 */
package com.dalravo.batteryanalyzer.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalravo.batteryanalyzer.R;

import java.util.ArrayList;
import java.util.List;

import database.HistoryDatabase;

/**
 * Lists the stored charge and discharge sessions, newest first.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme(this);
        setContentView(R.layout.activity_history);

        List<String> sessions = new ArrayList<>();
        HistoryDatabase database = new HistoryDatabase(this);
        // Rows arrive newest first, and the list keeps that order; cursor indices 0 to 6 must
        // match the SELECT column order in getHistory.
        Cursor cursor = database.getHistory();
        while (cursor.moveToNext()) {
            sessions.add(describeSession(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        // The cursor and the helper are closed once the list is built, because the adapter holds
        // only the finished strings.
        cursor.close();
        database.close();

        ListView listView = findViewById(R.id.list_history);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sessions));
    }

    /** Same theme_id mapping as SettingsActivity: with no stored key the manifest theme stays. */
    static void applyTheme(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Checking contains first leaves the manifest theme in place when nothing was saved;
        // without it, getInt's default 0 would always force AppTheme, and a value other than 0 or
        // 1 changes nothing.
        if (prefs.contains("theme_id")) {
            int themeId = prefs.getInt("theme_id", 0);
            if (themeId == 0) {
                activity.setTheme(R.style.AppTheme);
            } else if (themeId == 1) {
                activity.setTheme(R.style.AppTheme_dark);
            }
        }
    }

    /**
     * Builds three lines: kind and levels, then duration, then date with start and end times.
     * Example: 62, 100, USB charger gives "Charge (USB Charger)  62% → 100%"; a plugged value not
     * listed gives just "Charge".
     */
    private String describeSession(int startLevel, int endLevel, int plugged, String date, String duration, String startTime, String endTime) {
        // plugged 0 is a discharge; the charger names follow MainActivity's.
        String kind = plugged == 0 ? "Discharge"
                : plugged == BatteryManager.BATTERY_PLUGGED_AC ? "Charge (AC Charger)"
                : plugged == BatteryManager.BATTERY_PLUGGED_USB ? "Charge (USB Charger)"
                : plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "Charge (Wireless Charger)" : "Charge";
        return kind + "  " + startLevel + "% → " + endLevel + "%\n" + duration + "\n" + date + "  " + startTime + " – " + endTime;
    }
}
