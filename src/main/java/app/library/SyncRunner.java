/*
 * Decides from stored settings whether the periodic job should exist and, if so, builds it through
 * JobScheduler under a fixed id. schedule works synchronously; reschedule posts the same call to
 * run later on the main thread.
 */
package app.library;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.WiFi.ISyncrWiFiJobService;
import com.valrezo.tools.ThreadRunner;

import app.settings.SyncSettings;
import app.velvetec.DeviceCapabilities;

/**
 * Schedules the automatic WiFi sync: a periodic job for ISyncrWiFiJobService, every
 * "synchronizationInterval", on an unmetered (WiFi) network, kept across reboots. "Only Manually"
 * cancels it, and so does turning off "aah" (automatic sync) where that switch replaces the time
 * of day. JobScheduler cannot hold a periodic job to a time of day, so the daily sync runs a day
 * after it is scheduled.
 */
public final class SyncRunner {
	/**
	 * One id for the job, so cancel, the pending check and schedule all act on the same job;
	 * scheduling again with this id replaces the earlier job.
	 */
	static final int JOB_ID = 1001;

	private SyncRunner() {
	}

	/**
	 * With replace false an already scheduled job is kept, so starting the app or the device does
	 * not move the next run; a changed setting passes true.
	 */
	public static void schedule(boolean replace) {
		Context context = ISyncrApp.appContext;
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		long interval = SyncSettings.getSyncIntervalMillis();
		// "aah" is read through its existing getter.
		boolean automatic = !DeviceCapabilities.isScheduleRestricted() || SyncSettings.isAutoAddHidden();
		// A non-positive interval or automatic sync turned off removes any existing job instead of
		// building one; cancelling an id that has no job does nothing.
		if (interval <= 0 || !automatic) {
			scheduler.cancel(JOB_ID);
			return;
		}
		// Without replace, an existing job keeps its period and its next run time, which
		// scheduling again would reset.
		if (!replace) {
			for (JobInfo job : scheduler.getAllPendingJobs()) {
				if (job.getId() == JOB_ID)
					return;
			}
		}
		JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, ISyncrWiFiJobService.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
				.setPeriodic(interval)
				.setPersisted(true)
				.build();
		// Replaces any job already under JOB_ID, so the new interval applies from now.
		scheduler.schedule(job);
	}

	/**
	 * Queued on the main thread, so a preference's change callback, which runs before the new
	 * value is stored, schedules by the stored new value.
	 */
	public static void reschedule(boolean replace) {
		ThreadRunner.post(() -> schedule(replace));
	}
}
