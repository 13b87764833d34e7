/*
 * Checks that opening MainActivity schedules a persisted periodic job for RestartBatteryService,
 * and that the job starts BatteryService only when the service is not flagged as running and the
 * user has not closed it. Starting the service returns false and leaves 0 at index 599 of the
 * current history.
 */
package com.dalravo.batteryanalyzer.service;

import static com.dalravo.batteryanalyzer.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.preference.PreferenceManager;

import com.dalravo.batteryanalyzer.TestSupport;
import com.dalravo.batteryanalyzer.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import battery.BatteryStatsLog;

@RunWith(RobolectricTestRunner.class)
public class RestartBatteryServiceTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.stopThreads();
    }

    @Test
    public void theMainScreenSchedulesTheJobThatRestartsTheServiceUnlessItRunsOrTheUserClosedIt() {
        TestSupport.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first pending job in the scheduler is expected to be the restart job.
        JobInfo job = app().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(RestartBatteryService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        // The interval is 15 minutes, which is 900000 ms.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        // Clears the services the activity already started, so the null checks below only see
        // starts made by onStartJob.
        shadowOf(app()).clearStartedServices();

        RestartBatteryService restart = Robolectric.buildService(RestartBatteryService.class).create().get();
        BatteryService.serviceRunning = true;
        restart.onStartJob(null);
        assertNull(shadowOf(app()).getNextStartedService());
        BatteryService.serviceRunning = false;
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("closed_by_user", true).commit();
        restart.onStartJob(null);
        assertNull(shadowOf(app()).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("closed_by_user", false).commit();
        // A sample of 700 is added just before the job runs, yet index 599 must read 0 after the
        // service starts.
        BatteryStatsLog.addSample(700);
        assertFalse(restart.onStartJob(null));
        assertEquals(BatteryService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(0, BatteryStatsLog.getCurrentHistory().get(599));
    }
}
