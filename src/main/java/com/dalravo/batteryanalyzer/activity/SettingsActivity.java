/*
 * Shows the app's settings screen: the activity applies the saved theme, hosts a banner ad and
 * places a preference fragment in its content area. The fragment reads the default
 * SharedPreferences to fill in each preference summary, then installs handlers that open dialogs,
 * save the chosen list index under a fixed key, update the summary and set
 * BatteryService.preferencesPending. Choosing a theme or resetting settings finishes the activity
 * and restarts it with its own intent. The static themeChanged flag outlives that restart, so a
 * later back or Up press rebuilds the parent activity instead of just returning to it.
 */
package com.dalravo.batteryanalyzer.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.dalravo.batteryanalyzer.R;
import com.dalravo.batteryanalyzer.service.BatteryService;

import database.HistoryDatabase;

/**
 * Activity that owns the ad banner's lifecycle and decides how back and Up leave the screen, based
 * on whether a theme change happened in this session.
 */
public class SettingsActivity extends AppCompatActivity
{

    /**
     * Static so the value outlives the activity instance that is finished and restarted after a
     * theme change or reset. It holds 0 normally and 1 once the theme was picked or settings were
     * reset. The fragment's handlers set it to 1, and back or Up clear it to 0 when they leave.
     */
    private static int themeChanged;
    private AdView adView;

    /**
     * The normal back behaviour runs first and finishes this screen. When the flag is 1, the flag
     * is cleared and the parent is also relaunched through NavUtils, so the parent is rebuilt and
     * reads the new theme.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        if (themeChanged == 1)
        {
            themeChanged = 0;
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    /**
     * Applies the theme, inflates the layout, starts ad loading and installs the settings
     * fragment, in that order.
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // setTheme only has effect before setContentView, so the theme is chosen from the stored
        // index first. A missing key or an index other than 0 or 1 leaves the theme declared for
        // the activity.
        if (sharedpreferences.contains("theme_id"))
        {
            int themeId = sharedpreferences.getInt("theme_id", 0);
            if (themeId == 0)
            {
                setTheme(R.style.AppTheme);
            } else
            if (themeId == 1)
            {
                setTheme(R.style.AppTheme_dark);
            }
        }
        setContentView(R.layout.activity_settings);
        // Ad SDK initialization runs with a listener that does nothing; the ad request below is
        // issued right away without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {

            @Override
            public void onInitializationComplete(InitializationStatus initializationstatus)
            {
            }
        });
        adView = findViewById(R.id.adView_settings);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad view is only made visible once an ad has actually loaded.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded()
            {
                adView.setVisibility(View.VISIBLE);
            }
        });
        // Replaces whatever sits in the content_setting container with a new fragment. A restart
        // through the fragment's handlers therefore always gets a fresh fragment that re-reads
        // every preference.
        getFragmentManager().beginTransaction().replace(R.id.content_setting, new SettingsFragment()).commit();
    }

    /**
     * Releases the ad view before the activity is torn down. The null check covers the case where
     * onCreate never reached the assignment.
     */
    @Override
    protected void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Handles only the action-bar home button; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        if (menuitem.getItemId() == android.R.id.home)
        {
            // With no theme change this behaves exactly like the back key. With a change, the flag
            // is reset and the parent is recreated so it picks up the new theme. Both paths report
            // the event as handled.
            if (themeChanged == 0)
            {
                onBackPressed();
            } else
            if (themeChanged == 1)
            {
                themeChanged = 0;
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        } else
        {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Pauses ad refresh while the screen is not in the foreground; onResume below undoes this.
     */
    @Override
    protected void onPause()
    {
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (adView != null)
        {
            adView.resume();
        }
        super.onResume();
    }


    /**
     * Preference screen built from R.xml.preferences. Each setup method looks up one preference by
     * its string-resource key and attaches a handler. Each handler writes the matching
     * SharedPreferences key and keeps the visible summary in step with the stored value.
     */
    public static class SettingsFragment extends PreferenceFragment
    {

        /**
         * Default SharedPreferences shared by every handler. It is assigned in applyTheme and
         * again in onCreate, before any handler can run.
         */
        SharedPreferences prefs;

        /**
         * Reads theme_id and calls setTheme on the host activity. It also sets the prefs field as
         * a side effect, which onCreate relies on when it calls this method first.
         */
        public void applyTheme()
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (prefs.contains("theme_id"))
            {
                int themeId = prefs.getInt("theme_id", 0);
                if (themeId == 0)
                {
                    getActivity().setTheme(R.style.AppTheme);
                } else
                if (themeId == 1)
                {
                    getActivity().setTheme(R.style.AppTheme_dark);
                }
            }
        }

        /**
         * Confirmation dialog before the stored battery history is erased.
         */
        public void setupDeleteHistory()
        {
            findPreference(getString(R.string.key_delete_history)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // setCancelable(false) stops back or an outside tap from closing the dialog,
                    // so it ends only through Yes or No.
                    builder.setMessage(getString(R.string.summary_delete_history)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            // Deletion goes through a new HistoryDatabase bound to the host
                            // activity. The toast confirms the action once deleteHistory returns.
                            new HistoryDatabase(getActivity()).deleteHistory();
                            Toast.makeText(getActivity(), getString(R.string.title_history_delete_toast), Toast.LENGTH_LONG).show();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            dialoginterface.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setTitle(getString(R.string.title_delete_warning));
                    dialog.show();
                    return true;
                }
            });
        }

        /**
         * Opens FaqActivity; returning true marks the click as consumed.
         */
        public void setupFaq()
        {
            findPreference(getString(R.string.key_faq)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    startActivity(new Intent(getActivity(), FaqActivity.class));
                    return true;
                }
            });
        }

        /**
         * Stores the switch's new state itself and swaps the summary text to match.
         */
        public void setupLockscreenNotification()
        {
            findPreference(getString(R.string.key_lockscreen_notification)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // The new value arrives as a boxed Boolean, because this preference is a
                    // two-state switch.
                    boolean checked = (Boolean) newValue;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("lockscreen_notification", checked);
                    editor.apply();
                    Preference lockscreenPreference = findPreference(getString(R.string.key_lockscreen_notification));
                    // A stored true selects the summary_lockscreen_notification_disabled text and
                    // false selects the _enabled text. The fragment's onCreate uses the same
                    // mapping, so the summary looks the same after a restart.
                    if (checked)
                    {
                        lockscreenPreference.setSummary(getString(R.string.summary_lockscreen_notification_disabled));
                    } else
                    {
                        lockscreenPreference.setSummary(getString(R.string.summary_lockscreen_notification_enabled));
                    }
                    // Every handler that writes a setting raises this static flag on
                    // BatteryService.
                    BatteryService.preferencesPending = true;
                    // Returning true lets the preference itself also persist the new checked
                    // state.
                    return true;
                }
            });
        }

        /**
         * Single-choice dialog for the notification importance level; the chosen row index is
         * stored directly as the level.
         */
        public void setupNotificationImportance()
        {
            findPreference(getString(R.string.key_notification_importance_level)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The stored level pre-selects its row, so the list always has a checked item
                    // when OK is pressed.
                    final int currentLevel = prefs.getInt("notification_importance_level", 0);
                    builder.setTitle(getString(R.string.title_notification_importance_level)).setSingleChoiceItems(R.array.notification_importance_level, currentLevel, new DialogInterface.OnClickListener() {

                        // Tapping a row only moves the check mark. The choice is read from the
                        // list when OK is pressed, so Cancel leaves the stored value unchanged.
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                        }
                    }).setPositiveButton(getString(R.string.title_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            // getCheckedItemPosition returns the row index in
                            // R.array.notification_importance_level. The summary mapping below
                            // therefore depends on that array's order.
                            int checked = ((AlertDialog)dialoginterface).getListView().getCheckedItemPosition();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("notification_importance_level", checked);
                            editor.apply();
                            Preference importancePreference = findPreference(getString(R.string.key_notification_importance_level));
                            // Row order maps 0 to default, 1 to high, 2 to low and 3 to min. For
                            // example, picking the third row stores 2 and shows the low summary.
                            // Any other index keeps the old summary.
                            if (checked == 0)
                            {
                                importancePreference.setSummary(getString(R.string.summary_notification_importance_default));
                            } else
                            if (checked == 1)
                            {
                                importancePreference.setSummary(getString(R.string.summary_notification_importance_high));
                            } else
                            if (checked == 2)
                            {
                                importancePreference.setSummary(getString(R.string.summary_notification_importance_low));
                            } else
                            if (checked == 3)
                            {
                                importancePreference.setSummary(getString(R.string.summary_notification_importance_min));
                            }
                            BatteryService.preferencesPending = true;
                        }
                    }).setNeutralButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                        }
                    }).show();
                    return true;
                }
            });
        }

        /**
         * Opens the store listing. It tries a market: URI first and falls back to a web page when
         * no app can handle that scheme.
         */
        public void setupRateApp()
        {
            findPreference(getString(R.string.key_rate)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    try
                    {
                        String url = "market://details?id=com.example.batteryanalyzer&hl=en";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (ActivityNotFoundException activitynotfoundexception)
                    {
                        // Reached when startActivity throws ActivityNotFoundException, for example
                        // on a device with no store app installed.
                        String url = "http://play.google.com/store/apps/details?id=com.example.batteryanalyzer&hl=en";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return true;
                }
            });
        }

        /**
         * Same market-then-web fallback as setupRateApp, but it points at a separate app listing.
         */
        public void setupRemoveAds()
        {
            findPreference(getString(R.string.key_remove_ads)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    try
                    {
                        String url = "market://details?id=com.example.batterymonitorpro&hl=en";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (ActivityNotFoundException activitynotfoundexception)
                    {
                        String url = "http://play.google.com/store/apps/details?id=com.example.batterymonitorpro&hl=en";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return true;
                }
            });
        }

        /**
         * After confirmation, writes default values for several settings, refreshes their
         * summaries, signals the service and restarts the screen.
         */
        public void setupResetSettings()
        {
            findPreference(getString(R.string.key_reset_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.summary_reset_settings)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            // The lockscreen flag is reset to true only if it was ever stored.
                            // Otherwise the key stays absent and the summary from the preferences
                            // XML is kept.
                            Preference changedPreference = findPreference(getString(R.string.key_lockscreen_notification));
                            if (prefs.contains("lockscreen_notification"))
                            {
                                editor.putBoolean("lockscreen_notification", true);
                                changedPreference.setSummary(getString(R.string.summary_disabled));
                            }
                            // The status bar icon, notification importance and theme indexes are
                            // always written as 0, the first entry of each list.
                            changedPreference = findPreference(getString(R.string.key_statusbar_icon_temperature));
                            editor.putInt("statusbar_icon_temperature", 0);
                            changedPreference.setSummary(getString(R.string.summary_statusbar_icon_battery));
                            changedPreference = findPreference(getString(R.string.key_notification_importance_level));
                            editor.putInt("notification_importance_level", 0);
                            changedPreference.setSummary(getString(R.string.summary_notification_importance_default));
                            changedPreference = findPreference(getString(R.string.key_select_theme));
                            editor.putInt("theme_id", 0);
                            // The theme summary is built from entry 0 of R.array.themes, which
                            // matches the theme_id written just above.
                            changedPreference.setSummary(getString(R.string.summary_current_theme) + ": " + getResources().getStringArray(R.array.themes)[0]);
                            // All edits are applied together in one asynchronous apply call.
                            editor.apply();
                            BatteryService.preferencesPending = true;
                            // Restarting with the same intent re-runs onCreate, so the reset theme
                            // and all the summaries are read again. themeChanged makes back or Up
                            // rebuild the parent under the reset theme.
                            themeChanged = 1;
                            Intent intent = getActivity().getIntent();
                            // The old activity is finished before its intent is started again, so
                            // only the new instance stays on the back stack.
                            getActivity().finish();
                            startActivity(intent);
                            Toast.makeText(getActivity(), getString(R.string.title_settings_reset_toast), Toast.LENGTH_LONG).show();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            dialoginterface.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setTitle(getString(R.string.title_reset_warning));
                    dialog.show();
                    return true;
                }
            });
        }

        /**
         * Theme picker dialog. Confirming it stores the chosen index and recreates the activity so
         * onCreate applies the theme before inflating the layout.
         */
        public void setupSelectTheme()
        {
            findPreference(getString(R.string.key_select_theme)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The current theme pre-selects its row; a missing key defaults to row 0.
                    final int currentTheme = prefs.getInt("theme_id", 0);
                    builder.setTitle(getString(R.string.title_select_theme)).setSingleChoiceItems(R.array.themes, currentTheme, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                        }
                    }).setPositiveButton(getString(R.string.title_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            // The flag is set before the restart so the new activity instance sees
                            // it when back or Up is pressed.
                            themeChanged = 1;
                            BatteryService.preferencesPending = true;
                            // The checked row index becomes theme_id directly. Index 0 maps to
                            // AppTheme and 1 to AppTheme_dark in both theme-applying methods.
                            int checked = ((AlertDialog)dialoginterface).getListView().getCheckedItemPosition();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("theme_id", checked);
                            editor.apply();
                            // The activity's onCreate uses the stored theme_id, so the theme
                            // change is visible once the restarted activity is created.
                            applyTheme();
                            Intent intent = getActivity().getIntent();
                            getActivity().finish();
                            startActivity(intent);
                        }
                    }).setNeutralButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            // Cancel keeps the flag, so a theme picked earlier in this session
                            // still rebuilds the parent.
                        }
                    }).show();
                    return true;
                }
            });
        }

        /**
         * Chooses what the status bar icon shows; the stored value is the row index in
         * R.array.statusbar_icon.
         */
        public void setupStatusbarIcon()
        {
            findPreference(getString(R.string.key_statusbar_icon_temperature)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final int currentLevel = prefs.getInt("statusbar_icon_temperature", 0);
                    builder.setTitle(getString(R.string.title_statusbar_icon_temperature)).setSingleChoiceItems(R.array.statusbar_icon, currentLevel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                        }
                    }).setPositiveButton(getString(R.string.title_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            int checked = ((AlertDialog)dialoginterface).getListView().getCheckedItemPosition();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("statusbar_icon_temperature", checked);
                            editor.apply();
                            Preference iconPreference = findPreference(getString(R.string.key_statusbar_icon_temperature));
                            // Index 0 maps to battery, 1 to CPU and 2 to the null icon summary.
                            // For example, picking the second row stores 1 and shows the CPU
                            // summary.
                            if (checked == 0)
                            {
                                iconPreference.setSummary(getString(R.string.summary_statusbar_icon_battery));
                            } else
                            if (checked == 1)
                            {
                                iconPreference.setSummary(getString(R.string.summary_statusbar_icon_cpu));
                            } else
                            if (checked == 2)
                            {
                                iconPreference.setSummary(getString(R.string.summary_statusbar_icon_null));
                            }
                            BatteryService.preferencesPending = true;
                        }
                    }).setNeutralButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                        }
                    }).show();
                    return true;
                }
            });
        }

        /**
         * Chooses the temperature unit. Row 0 is Celsius and row 1 is Fahrenheit, stored under
         * unit_temperature.
         */
        public void setupUnitTemperature()
        {
            findPreference(getString(R.string.key_unit_temperature)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // A missing key pre-selects Celsius, row 0.
                    final int currentLevel = prefs.getInt("unit_temperature", 0);
                    builder.setTitle(getString(R.string.title_unit_temperature)).setSingleChoiceItems(R.array.unit_temperature, currentLevel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                        }
                    }).setPositiveButton(getString(R.string.title_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            int checked = ((AlertDialog)dialoginterface).getListView().getCheckedItemPosition();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("unit_temperature", checked);
                            editor.apply();
                            Preference unitPreference = findPreference(getString(R.string.key_unit_temperature));
                            if (checked == 0)
                            {
                                unitPreference.setSummary(getString(R.string.summary_unit_celsius));
                            } else
                            if (checked == 1)
                            {
                                unitPreference.setSummary(getString(R.string.summary_unit_fahrenheit));
                            }
                            BatteryService.preferencesPending = true;
                        }
                    }).setNeutralButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                        }
                    }).show();
                    return true;
                }
            });
        }

        /**
         * Loads the preference XML, sets every summary from the stored values, and only then
         * attaches the handlers.
         */
        @Override
        public void onCreate(Bundle bundle)
        {
            super.onCreate(bundle);
            // applyTheme runs before addPreferencesFromResource and also sets the prefs field used
            // throughout the rest of this method.
            applyTheme();
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            addPreferencesFromResource(R.xml.preferences);
            // For every setting below, the summary is only replaced when its key has been stored.
            // Otherwise the summary from the preferences XML stays.
            Preference preference = findPreference(getString(R.string.key_lockscreen_notification));
            if (prefs.contains("lockscreen_notification"))
            {
                if (prefs.getBoolean("lockscreen_notification", false))
                {
                    preference.setSummary(getString(R.string.summary_lockscreen_notification_disabled));
                } else
                {
                    preference.setSummary(getString(R.string.summary_lockscreen_notification_enabled));
                }
            }
            preference = findPreference(getString(R.string.key_select_theme));
            if (prefs.contains("theme_id"))
            {
                int themeId = prefs.getInt("theme_id", 0);
                // The stored theme_id is used as an index into R.array.themes. For example,
                // theme_id 1 shows the label at position 1 after the current-theme prefix.
                preference.setSummary(getString(R.string.summary_current_theme) + ": " + getResources().getStringArray(R.array.themes)[themeId]);
            }
            preference = findPreference(getString(R.string.key_unit_temperature));
            if (prefs.contains("unit_temperature"))
            {
                int unitTemperature = prefs.getInt("unit_temperature", 0);
                if (unitTemperature == 0)
                {
                    preference.setSummary(getString(R.string.summary_unit_celsius));
                } else
                if (unitTemperature == 1)
                {
                    preference.setSummary(getString(R.string.summary_unit_fahrenheit));
                }
            }
            preference = findPreference(getString(R.string.key_statusbar_icon_temperature));
            // When BatteryService reports CPU temperature as unavailable, the status bar icon
            // choice is greyed out. Its summary is still filled in below.
            if (!BatteryService.cpuTempEnabled)
            {
                preference.setEnabled(false);
            }
            if (prefs.contains("statusbar_icon_temperature"))
            {
                int statusbarIcon = prefs.getInt("statusbar_icon_temperature", 0);
                if (statusbarIcon == 0)
                {
                    preference.setSummary(getString(R.string.summary_statusbar_icon_battery));
                } else
                if (statusbarIcon == 1)
                {
                    preference.setSummary(getString(R.string.summary_statusbar_icon_cpu));
                } else
                if (statusbarIcon == 2)
                {
                    preference.setSummary(getString(R.string.summary_statusbar_icon_null));
                }
            }
            // Uses the same 0 to 3 mapping as the importance dialog's OK handler, so a stored
            // level shows the same text after a restart.
            preference = findPreference(getString(R.string.key_notification_importance_level));
            if (prefs.contains("notification_importance_level"))
            {
                int importanceLevel = prefs.getInt("notification_importance_level", 0);
                if (importanceLevel == 0)
                {
                    preference.setSummary(getString(R.string.summary_notification_importance_default));
                } else
                if (importanceLevel == 1)
                {
                    preference.setSummary(getString(R.string.summary_notification_importance_high));
                } else
                if (importanceLevel == 2)
                {
                    preference.setSummary(getString(R.string.summary_notification_importance_low));
                } else
                if (importanceLevel == 3)
                {
                    preference.setSummary(getString(R.string.summary_notification_importance_min));
                }
            }
            // The reset and remove-ads entries get fixed text from resources rather than from
            // stored values.
            findPreference(getString(R.string.key_reset_settings)).setSummary(getString(R.string.summary_reset_settings));
            findPreference(getString(R.string.key_remove_ads)).setTitle(R.string.title_ads_remove);
            // Each setup call attaches one handler; this set of calls is every setup method the
            // fragment declares.
            setupLockscreenNotification();
            setupSelectTheme();
            setupUnitTemperature();
            setupStatusbarIcon();
            setupNotificationImportance();
            setupResetSettings();
            setupDeleteHistory();
            setupFaq();
            setupRateApp();
            setupRemoveAds();
        }

    }

}
