package com.dalravo.batteryanalyzer.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import battery.BatteryStatsLog;

/**
 * Job that restarts BatteryService when it is not running, unless the user closed it.
 */
public class RestartBatteryService extends JobService {

    private void restartIfNeeded(final JobParameters jobParameters) {
        //run the service if it's off and was not closed by the user
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isClosed = sharedPreferences.getBoolean("closed_by_user", false);
        if(!BatteryService.serviceRunning && !isClosed) {
            BatteryStatsLog.start();
            // The instance is discarded, so only the constructor's effects matter.
            new BatteryStatsLog(true, false, 0, 0, 0, 0, 0, "", "");
            Intent intent = new Intent(this, BatteryService.class);
            startForegroundService(intent);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        restartIfNeeded(jobParameters);
        // The work is done synchronously above, so the job is reported as finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
