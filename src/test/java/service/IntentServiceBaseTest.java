/*
 * Checks IntentServiceBase with a subclass that records each intent's action and the thread that
 * handled it. Three starts queued through onStartCommand must be handled in start order, all on
 * one worker thread that is not the main thread. The service must end with stopSelf naming the
 * last start id.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentServiceBaseTest {
    public static class RecordingService extends IntentServiceBase {
        /**
         * The lists are synchronized because the worker thread fills them while the test thread
         * reads them.
         */
        final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        /**
         * Counts down once per handled intent, and the test waits on it for all three.
         */
        final CountDownLatch handled = new CountDownLatch(3);

        public RecordingService() {
            super("test", false);
        }

        // The second spelling of the hook, reached through onHandleIntent.
        @Override
        protected void handleIntent(Intent intent) {
            actions.add(intent.getAction());
            threads.add(Thread.currentThread());
            handled.countDown();
        }
    }

    @Test
    public void handlesQueuedIntentsInOrderOnOneWorkerThreadThenStops() throws Exception {
        RecordingService service = Robolectric.setupService(RecordingService.class);
        for (int startId = 1; startId <= 3; startId++) {
            // Calls onStartCommand directly with start ids 1 to 3, queuing actions a1, a2 and a3.
            service.onStartCommand(new Intent("a" + startId), 0, startId);
        }

        assertTrue(service.handled.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a1", "a2", "a3"), service.actions);
        assertNotSame(Looper.getMainLooper().getThread(), service.threads.get(0));
        // A set of the recorded threads has size 1 only if every intent ran on the same worker.
        assertEquals(1, new java.util.HashSet<Thread>(service.threads).size());
        // stopSelf follows each intent; the last one names the last start id.
        long until = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds, because stopSelf runs on the worker after handling and may
        // come after the latch is released.
        while (shadowOf(service).getStopSelfId() != 3 && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        assertEquals(3, shadowOf(service).getStopSelfId());
    }
}
