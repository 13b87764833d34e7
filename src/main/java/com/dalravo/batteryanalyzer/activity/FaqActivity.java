package com.dalravo.batteryanalyzer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dalravo.batteryanalyzer.R;

/**
 * Questions and answers about what the app shows.
 */
public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same theme_id mapping as SettingsActivity: with no stored key the manifest theme stays.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains("theme_id")) {
            int themeId = prefs.getInt("theme_id", 0);
            if (themeId == 0) {
                setTheme(R.style.AppTheme);
            } else if (themeId == 1) {
                setTheme(R.style.AppTheme_dark);
            }
        }
        setContentView(R.layout.activity_faq);
    }
}
