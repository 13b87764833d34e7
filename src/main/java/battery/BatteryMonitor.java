package battery;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.dalravo.batteryanalyzer.service.RestartBatteryService;

/**
 * Schedules RestartBatteryService, which brings BatteryService back when the system has stopped it.
 */
public class BatteryMonitor {

    public static final int RESTART_JOB_ID = 1;

    /** Every 15 minutes, the shortest period the platform allows, and kept across reboots. */
    public static void init(Context context) {
        JobInfo job = new JobInfo.Builder(RESTART_JOB_ID, new ComponentName(context, RestartBatteryService.class))
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }
}
