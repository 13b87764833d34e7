/*
 * Shows the FAQ layout, with the stored theme applied through HistoryActivity.applyTheme before
 * setContentView so that the layout inflates in that theme.
 */
package com.dalravo.batteryanalyzer.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalravo.batteryanalyzer.R;

/**
 * Questions and answers about what the app shows.
 */
public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HistoryActivity.applyTheme(this);
        setContentView(R.layout.activity_faq);
    }
}
