/*
 * Schedules Road, then sets a four-hour interval and asks SyncRunner to reschedule. Exactly one
 * persisted pending job must exist, and it must target ISyncrWiFiJobService. The test runs that
 * job twice by hand with parameters built from the pending job's id. Each run must complete a
 * pass: the first copies Road's tracks, and the second picks up a track added to Road in between.
 */
package com.valrezo.iSyncr.WiFi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import app.library.HostInfo;
import app.library.StorageLocation;
import app.library.SyncRunner;
import app.library.SyncStorage;
import app.settings.SyncManager;
import app.settings.SyncSettings;

/**
 * The automatic sync: the job SyncRunner schedules for the chosen interval, kept across reboots,
 * runs ISyncrWiFiJobService, which has the running WiFi service sync every stored desktop it
 * finds, each time the job runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachRunOfTheJobSyncsTheStoredDesktop() throws Exception {
        try (Desktop d = new Desktop(tmp.newFolder())) {
            HostInfo host = d.scheduleRoad();

            SyncSettings.getPrefs().putString("synchronizationInterval", "Every 4 Hours");
            SyncRunner.reschedule(true);
            // Idling lets anything the reschedule posted to the main looper run before the
            // scheduler is queried.
            ShadowLooper.idleMainLooper();
            List<JobInfo> jobs = ((JobScheduler) d.service.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
            assertEquals(1, jobs.size());
            assertEquals(ISyncrWiFiJobService.class.getName(), jobs.get(0).getService().getClassName());
            assertTrue(jobs.get(0).isPersisted());
            // Only the job id is taken from the pending job. Every other value is empty, null, 0
            // or false.
            JobParameters params = new JobParameters(null, null, jobs.get(0).getId(), new PersistableBundle(), new Bundle(),
                    null, 0, false, false, false, null, null, null);
            File music = new File(SyncStorage.getMediaRootDir(StorageLocation.Internal, SyncManager.getInstance()));

            ISyncrWiFiJobService job = Robolectric.setupService(ISyncrWiFiJobService.class);
            // true from onStartJob means the job goes on working after returning, so the test
            // waits for the pass to end.
            assertTrue(job.onStartJob(params));
            d.awaitSyncEnd(d.screen.finished);
            assertTrue(new File(music, "Artist B/Album Two/01 Third.mp3").exists());

            // Road is rewritten to Third and a new Fourth, so Fourth appears only if the second
            // run fetches the changed playlist.
            d.audio("Artist B/Album Two/02 Fourth.mp3", 1000);
            d.playlist("Road", "Artist B/Album Two/01 Third.mp3", "Artist B/Album Two/02 Fourth.mp3");
            // The result of the second call is not checked; only the copied file is.
            job.onStartJob(params);
            d.awaitSyncEnd(d.screen.finished);
            assertTrue(new File(music, "Artist B/Album Two/02 Fourth.mp3").exists());
        }
    }
}
