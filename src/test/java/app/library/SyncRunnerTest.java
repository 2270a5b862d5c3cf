/*
 * Robolectric tests of the periodic WiFi sync job in JobScheduler. Setup first drains the app's
 * startup work from the serial runner. Then one test drives the job from the
 * synchronizationInterval preference through SyncRunner.schedule and reschedule. The other checks
 * when BootCompleteReceiver schedules the job, depending on SDK_INT.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valrezo.iSyncr.WiFi.BootCompleteReceiver;
import com.valrezo.iSyncr.WiFi.ISyncrWiFiJobService;
import com.valrezo.tools.ThreadRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.FutureTask;

import app.settings.SyncSettings;

@RunWith(RobolectricTestRunner.class)
public class SyncRunnerTest {
    /** The app's start schedules on the serial thread; that is let finish first. */
    @Before
    public void appStarted() throws Exception {
        // The task does nothing, but it is queued behind the startup work on the serial runner.
        // get() therefore returns only after that work has run, so it cannot schedule or cancel
        // jobs in the middle of a test.
        FutureTask<Void> started = new FutureTask<>(() -> null);
        ThreadRunner.runSerial(started);
        started.get();
    }

    /** The WiFi job follows the interval setting; "Only Manually" removes it. */
    @Test
    public void jobFollowsSyncInterval() {
        Context ctx = RuntimeEnvironment.getApplication();
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        SyncSettings.getPrefs().putString("synchronizationInterval", "Every 4 Hours");
        SyncRunner.schedule(true);
        List<JobInfo> jobs = js.getAllPendingJobs();
        assertEquals(1, jobs.size());
        // "Every 4 Hours" must become 4 × 3600 × 1000 = 14,400,000 ms.
        assertEquals(4 * 3600 * 1000L, jobs.get(0).getIntervalMillis());
        assertEquals(ISyncrWiFiJobService.class.getName(), jobs.get(0).getService().getClassName());

        SyncSettings.getPrefs().putString("synchronizationInterval", "Only Manually");
        SyncRunner.reschedule(true);
        // Idling the main looper runs any work reschedule posted there before the pending-job list
        // is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    /** Before Lollipop the boot broadcast schedules the sync; from Lollipop the persisted job stays. */
    @Test
    public void bootSchedulesTheSyncWhereTheReceiverIsInCharge() {
        Context ctx = RuntimeEnvironment.getApplication();
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        SyncSettings.getPrefs().putString("synchronizationInterval", "Daily");
        // SDK_INT is a static field shared by every test in this JVM. The original value is saved
        // here and restored in finally.
        int sdk = Build.VERSION.SDK_INT;
        try {
            new BootCompleteReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
            // At the runner's default SDK the receiver leaves scheduling to the persisted job and
            // adds nothing.
            assertTrue(js.getAllPendingJobs().isEmpty());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
            new BootCompleteReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Once SDK_INT reports KitKat, the receiver schedules the job itself; "Daily" gives 24
            // × 3600 × 1000 = 86,400,000 ms.
            assertEquals(24 * 3600 * 1000L, js.getAllPendingJobs().get(0).getIntervalMillis());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
