/*
 * Checks HistoryActivity against a real HistoryDatabase in Robolectric: two inserted sessions
 * appear as formatted rows, newest first, in the dark theme, and the delete-history setting, once
 * confirmed in its dialog, empties the list. list() builds a fresh activity each time it is
 * called, so the second count reads the database after the deletion.
 */
package com.dalravo.batteryanalyzer.activity;

import static com.dalravo.batteryanalyzer.TestSupport.app;
import static com.dalravo.batteryanalyzer.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dalravo.batteryanalyzer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import database.HistoryDatabase;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Builds a new HistoryActivity and, on the way, asserts that colorPrimary resolves to
     * colorPrimaryDark, the result theme_id 1 is expected to give.
     */
    private ListView list() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(activity.getColor(R.color.colorPrimaryDark), primary.data);
        return activity.findViewById(R.id.list_history);
    }

    @Test
    public void historyListsTheSessionsNewestFirstAndSettingsDeletesThemInTheChosenTheme() {
        // commit writes synchronously, so the theme choice is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("theme_id", 1).commit();
        HistoryDatabase database = new HistoryDatabase(app());
        // The discharge is inserted first, gets the lower id, and so must appear second in the
        // list.
        database.insertHistory(80, 62, 0, "December 15, 2026", "2 hours 5 min 0 sec", "09:00:00 AM", "11:05:00 AM");
        database.insertHistory(62, 100, BatteryManager.BATTERY_PLUGGED_USB, "December 16, 2026", "1 hour 0 sec", "01:00:00 PM", "02:00:00 PM");
        ListView list = list();
        assertEquals(2, list.getCount());
        // The expected strings follow describeSession: kind, two spaces and levels, then duration,
        // then date and times.
        assertEquals("Charge (USB Charger)  62% → 100%\n1 hour 0 sec\nDecember 16, 2026  01:00:00 PM – 02:00:00 PM", list.getItemAtPosition(0));
        assertEquals("Discharge  80% → 62%\n2 hours 5 min 0 sec\nDecember 15, 2026  09:00:00 AM – 11:05:00 AM", list.getItemAtPosition(1));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_setting);
        Preference delete = fragment.findPreference(settings.getString(R.string.key_delete_history));
        // The preference's click listener is called directly to open the confirmation dialog, and
        // its positive button confirms.
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so the deletion is done before list()
        // reads the database again.
        idle(0);
        assertEquals(0, list().getCount());
    }
}
