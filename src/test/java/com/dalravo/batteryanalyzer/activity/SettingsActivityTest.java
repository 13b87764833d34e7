/*
 * Robolectric tests that drive the settings screen by calling its preference click and change
 * listeners and pressing buttons in the AlertDialogs those listeners open. After each action they
 * check the default shared preferences, the preference summaries, the static
 * BatteryService.preferencesPending flag, and the activities and toasts that were started. open()
 * stores the activity in a field that preference(), click() and choose() all read, so a test must
 * open a screen before using them. choose() acts on the most recently shown dialog, so it has to
 * follow the click that opened that dialog.
 */
package com.dalravo.batteryanalyzer.activity;

import static com.dalravo.batteryanalyzer.TestSupport.app;
import static com.dalravo.batteryanalyzer.TestSupport.get;
import static com.dalravo.batteryanalyzer.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;

import com.dalravo.batteryanalyzer.R;
import com.dalravo.batteryanalyzer.TestSupport;
import com.dalravo.batteryanalyzer.service.BatteryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set by open(). When the theme test opens a second instance, this field is replaced, and
     * every later helper call acts on the new screen.
     */
    private SettingsActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private SharedPreferences prefs() {
        // The stored values that the settings screen writes are read back here under plain string
        // keys such as "theme_id".
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private SettingsActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the preference fragment
        // exists before the first lookup. A null intent is passed through unchanged for tests that
        // need no particular intent.
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return activity;
    }

    private Preference preference(int key) {
        // The preferences are looked up in the PreferenceFragment placed in R.id.content_setting,
        // using the string behind the key resource.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_setting);
        return fragment.findPreference(activity.getString(key));
    }

    private Preference click(int key) {
        Preference preference = preference(key);
        // The listener is called directly rather than through a real tap, so a preference without
        // a click listener makes this throw a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return preference;
    }

    /** Picks an item of the dialog that the click opened, or none for -1, and presses a button. */
    private void choose(int item, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item >= 0) {
            // The row is marked checked on the list view without firing an item click, so only the
            // button press that follows is expected to act on it.
            dialog.getListView().setItemChecked(item, true);
        }
        dialog.getButton(button).performClick();
        // Runs the work queued by the button press, such as stores and restarts, before the
        // caller's assertions read it.
        idle(0);
    }

    @Test
    public void eachChoiceDialogStoresItsPickAndSummaryAndTellsTheService() {
        open(null);
        // Each row holds a preference key, the list index to pick and the expected summary. For
        // example, the first row picks index 1 for the temperature unit and expects the Fahrenheit
        // summary.
        int[][] choices = {{R.string.key_unit_temperature, 1, R.string.summary_unit_fahrenheit},
                {R.string.key_statusbar_icon_temperature, 2, R.string.summary_statusbar_icon_null},
                {R.string.key_notification_importance_level, 3, R.string.summary_notification_importance_min}};
        // These are the stored keys, in the same order as the rows above.
        String[] keys = {"unit_temperature", "statusbar_icon_temperature", "notification_importance_level"};
        for (int i = 0; i < choices.length; i++) {
            // The flag is cleared before each pick, so the assertTrue below shows that this
            // particular pick set it.
            BatteryService.preferencesPending = false;
            Preference preference = click(choices[i][0]);
            choose(choices[i][1], DialogInterface.BUTTON_POSITIVE);
            assertEquals(choices[i][1], prefs().getInt(keys[i], -1));
            assertEquals(activity.getString(choices[i][2]), preference.getSummary());
            assertTrue(BatteryService.preferencesPending);
            click(choices[i][0]);
            // Index 0 is checked and the neutral button is pressed, yet the stored value must
            // remain the earlier pick, so the neutral button discards the change.
            choose(0, DialogInterface.BUTTON_NEUTRAL);
            assertEquals(choices[i][1], prefs().getInt(keys[i], -1));
        }

        BatteryService.preferencesPending = false;
        Preference lockscreen = preference(R.string.key_lockscreen_notification);
        // The change listener must return true to accept the new value false. The value is then
        // expected in storage along with the summary resource named for the enabled case.
        assertTrue(lockscreen.getOnPreferenceChangeListener().onPreferenceChange(lockscreen, false));
        assertFalse(prefs().getBoolean("lockscreen_notification", true));
        assertEquals(activity.getString(R.string.summary_lockscreen_notification_enabled), lockscreen.getSummary());
        assertTrue(BatteryService.preferencesPending);
    }

    @Test
    public void summariesFollowTheStoredValuesAndTheIconChoiceNeedsACpuReading() {
        // Every value stored here differs from its default and is written before the screen opens,
        // so the summaries below can only come from what was stored.
        prefs().edit().putBoolean("lockscreen_notification", true).putInt("theme_id", 1).putInt("unit_temperature", 1)
                .putInt("statusbar_icon_temperature", 1).putInt("notification_importance_level", 2).commit();
        // With the CPU reading off, the icon preference is expected to be disabled while still
        // showing the summary for the stored CPU choice, 1.
        BatteryService.cpuTempEnabled = false;
        open(null);
        assertEquals(activity.getString(R.string.summary_lockscreen_notification_disabled), preference(R.string.key_lockscreen_notification).getSummary());
        // theme_id 1 gives the literal summary "Current theme: Dark". The reset test expects
        // "Light" for 0.
        assertEquals("Current theme: Dark", preference(R.string.key_select_theme).getSummary());
        assertEquals(activity.getString(R.string.summary_unit_fahrenheit), preference(R.string.key_unit_temperature).getSummary());
        assertEquals(activity.getString(R.string.summary_statusbar_icon_cpu), preference(R.string.key_statusbar_icon_temperature).getSummary());
        assertFalse(preference(R.string.key_statusbar_icon_temperature).isEnabled());
        assertEquals(activity.getString(R.string.summary_notification_importance_low), preference(R.string.key_notification_importance_level).getSummary());
    }

    @Test
    public void aNewThemeRestartsTheScreenAndBackRebuildsTheMainScreen() throws Exception {
        Intent intent = new Intent(app(), SettingsActivity.class);
        open(intent);
        click(R.string.key_select_theme);
        // Picking theme index 1 stores 1, finishes this instance and starts a new
        // SettingsActivity, which the lines below open.
        choose(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("theme_id", -1));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());

        SettingsActivity restarted = open(restart);
        TypedValue primary = new TypedValue();
        // With resolveRefs true, data holds the final color, so matching colorPrimaryDark shows
        // that the restarted screen applied the dark theme.
        restarted.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(restarted.getColor(R.color.colorPrimaryDark), primary.data);
        // The private field themeChanged is read by name. It is 1 after the restart and back to 0
        // once back is pressed.
        assertEquals(1, get(restarted, "themeChanged"));
        restarted.onBackPressed();
        assertEquals(0, get(restarted, "themeChanged"));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(restarted).getComponent().getClassName());
    }

    @Test
    public void resetSettingsPutsTheChoicesBackButKeepsTheUnit() {
        prefs().edit().putBoolean("lockscreen_notification", false).putInt("theme_id", 1).putInt("unit_temperature", 1)
                .putInt("statusbar_icon_temperature", 2).putInt("notification_importance_level", 3).commit();
        open(new Intent(app(), SettingsActivity.class));
        click(R.string.key_reset_settings);
        // Item -1 leaves the list alone, and the negative button must leave the stored importance
        // of 3 untouched.
        choose(-1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, prefs().getInt("notification_importance_level", -1));
        click(R.string.key_reset_settings);
        choose(-1, DialogInterface.BUTTON_POSITIVE);
        // The positive button restores lockscreen true and sets theme, icon and importance to 0,
        // while the unit keeps its value of 1.
        assertTrue(prefs().getBoolean("lockscreen_notification", false));
        assertEquals(0, prefs().getInt("theme_id", -1));
        assertEquals(0, prefs().getInt("statusbar_icon_temperature", -1));
        assertEquals(0, prefs().getInt("notification_importance_level", -1));
        assertEquals(1, prefs().getInt("unit_temperature", -1));
        assertEquals("Current theme: Light", preference(R.string.key_select_theme).getSummary());
        // The reset also starts SettingsActivity again and shows a toast.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.title_settings_reset_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faqRateAndRemoveAdsOpenTheirScreens() {
        open(null);
        click(R.string.key_faq);
        Intent faq = shadowOf(activity).getNextStartedActivity();
        ArrayList<View> found = new ArrayList<>();
        FaqActivity screen = Robolectric.buildActivity(FaqActivity.class, faq).setup().get();
        // findViewsWithText matches views whose text contains the string, ignoring case. Exactly
        // one view must show the current answer.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(R.string.faq_answer_current), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        click(R.string.key_rate);
        // getNextStartedActivity takes intents from a queue, so each call reads the intent started
        // by the click just before it.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        click(R.string.key_remove_ads);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("market://details?id=com.example.batterymonitorpro"));
        // The ad view must be gone on this screen.
        assertEquals(View.GONE, activity.findViewById(R.id.adView_settings).getVisibility());
    }
}
