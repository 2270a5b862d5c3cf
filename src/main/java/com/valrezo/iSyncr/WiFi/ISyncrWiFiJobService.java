/*
 * Bridges an OS-scheduled job to the WiFi sync service. onStartJob starts ISyncrWiFiService with
 * the sync action, then hands the job's completion to a background thread and returns true so the
 * job stays open. That thread waits through ActivityResults.waitFor and then calls jobFinished,
 * unless onStopJob has already set the shared stopped flag.
 */
package com.valrezo.iSyncr.WiFi;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import app.velvetec.LogCategories;

import java.util.concurrent.TimeUnit;

/**
 * The service portion of the WiFi feature.
 * Used to pick up synchronizations request from the OS, and to make sure everything stays together on the background
 * while a synchronization is running.
 */
public class ISyncrWiFiJobService extends JobService {

    /**
     * Set by onStopJob and cleared by onStartJob; runSyncJob reads it on the background thread so
     * that it does not finish a job the system has already stopped.
     */
    private boolean stopped = false;

    private void runSyncJob(JobParameters jobParameters) {
        LogCategories.logSyncJob("Waiting on service");
        // Blocks this background thread, with a limit of 30,000 ms, before the job is reported
        // finished.
        ActivityResults.waitFor(TimeUnit.SECONDS.toMillis(30), new LogSink());
        if (!stopped) {
            LogCategories.logSyncJob("Finishing job");
            // The false argument tells the scheduler not to reschedule this run.
            jobFinished(jobParameters, false);
        } else
            LogCategories.logSyncJob("Job has already stopped, don't finish it");
    }

    @Override
    public void onCreate() {
        LogCategories.logSyncJob("Creating Job Service");
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        LogCategories.logSyncJob("Destroying Job Service");
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // Reset so that a flag left over from an earlier stopped job does not suppress this job's
        // jobFinished call.
        stopped = false;
        LogCategories.logSyncJob("onStartJob = " + jobParameters.getJobId() + " - override = " + jobParameters.isOverrideDeadlineExpired());
        try {
            Intent serviceIntent = new Intent();
            ComponentName name = new ComponentName(this, ISyncrWiFiService.class);
            serviceIntent.setAction("com.valrezo.iSyncr.WiFi.Sync");
            serviceIntent.setComponent(name);
            ResourceStrings.startService(ISyncrWiFiService.instance, ISyncrWiFiService.class, serviceIntent);
            LogCategories.logSyncJob("Attempted to start service");

            ThreadRunner.runInBackground(() -> {
                runSyncJob(jobParameters);
            });

        } catch (Exception ex) {
            Logger.logException(ex);
        }
        // Returned on every path, so the system treats the work as still running until jobFinished
        // or onStopJob.
        return true;
    }


    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LogCategories.logSyncJob("onStopJob");
        // runSyncJob sees this flag and skips jobFinished.
        stopped = true;
        // Don't rerun
        return false;
    }

}
