/*
 * Connects the job queue's framework scheduler service to the shared job manager that
 * ScrobbleManager provides.
 */
package com.valrezo.MusicTracker;

public class MusicTrackerJobService extends com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService{
    @Override
    protected com.birbit.android.jobqueue.JobManager getJobManager() {
        return ScrobbleManager.getJobManager();
    }
}
