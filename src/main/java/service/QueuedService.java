/*
 * onStartCommand records the start id, reports the action through onCommand and calls
 * enqueueIntent. enqueueIntent counts the intent as queued and posts a Runnable that runs
 * onHandleIntent on the worker thread, then lowers the count and calls stopIfIdle. The killDelays
 * set also serves as the lock for the counter, the last start id and the screen wake lock, so
 * these are read and changed together.
 */
package service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A Service whose intents are handled one at a time, in arrival order, on one worker thread:
 * started intents and intents the service enqueues itself. After each one the service stops
 * unless something keeps it alive: work running elsewhere holds a kill delay (delayKilling until
 * removeKillDelay), and stopIfIdle then stops it once no delay and no queued intent is left.
 * keepAwake keeps the screen on until then.
 */
public abstract class QueuedService extends Service {
    private final String name;
    private volatile Looper workerLooper;
    private volatile Handler workerHandler;
    private final Set<Integer> killDelays = new HashSet<>();
    /**
     * Intents posted but not yet finished; while this is above zero, stopIfIdle keeps the service
     * running.
     */
    private int queued = 0;
    /**
     * The most recent start id, passed to stopSelf so that a start arriving later keeps the
     * service alive.
     */
    private int lastStartId = 0;
    private PowerManager.WakeLock screenLock = null;

    public QueuedService(String name) {
        super();
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("QueuedService[" + name + "]");
        thread.start();
        workerLooper = thread.getLooper();
        workerHandler = new Handler(workerLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (killDelays) {
            lastStartId = startId;
        }
        onCommand(intent != null ? intent.getAction() : null);
        enqueueIntent(intent);
        // Not sticky: if the process dies mid-queue, intents already delivered are not
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseScreenLock();
        workerLooper.quit();
        super.onDestroy();
    }

    /** Runs on the worker thread for each queued intent. */
    protected abstract void onHandleIntent(Intent intent);

    /** Called on the main thread with the action of each started intent, before it is queued. */
    protected void onCommand(String action) {
    }

    /** Brings the service's notification up to date; the base has none. */
    public void refreshNotification() {
    }

    /** Queues an intent behind those already waiting, as if it had been started. */
    public void enqueueIntent(final Intent intent) {
        synchronized (killDelays) {
            // Counted before posting, so a stopIfIdle running on another thread between here and
            // the post cannot see zero and stop the service.
            queued++;
        }
        workerHandler.post(() -> {
            try {
                onHandleIntent(intent);
            } finally {
                synchronized (killDelays) {
                    queued--;
                }
                stopIfIdle();
            }
        });
    }

    /** Keeps the service alive until removeKillDelay is called with the same id. */
    public void delayKilling(int id) {
        synchronized (killDelays) {
            // A set, so adding the same id twice needs only one removeKillDelay. Removing a delay
            // does not call stopIfIdle itself.
            killDelays.add(id);
        }
    }

    public void removeKillDelay(int id) {
        synchronized (killDelays) {
            killDelays.remove(id);
        }
    }

    /** Stops the service when no kill delay and no queued intent is left. */
    public void stopIfIdle() {
        int startId;
        synchronized (killDelays) {
            if (!killDelays.isEmpty() || queued > 0) {
                return;
            }
            // Example: with delays {7} and queued 0 the method returns early. Once 7 is removed
            // and the count is 0, stopSelf gets the last start id, which stops the service only if
            // no newer start has come in.
            startId = lastStartId;
        }
        releaseScreenLock();
        stopSelf(startId);
    }

    /** Keeps the screen on until the service goes idle. */
    @SuppressWarnings("deprecation")
    public void keepAwake() {
        synchronized (killDelays) {
            if (screenLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm == null) {
                    return;
                }
                screenLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, name + ":screen");
                // Not reference counted, so many keepAwake calls are undone by the single release
                // in releaseScreenLock.
                screenLock.setReferenceCounted(false);
            }
            // Acquired without a timeout; the lock stays held until stopIfIdle or onDestroy
            // releases it.
            screenLock.acquire();
        }
    }

    private void releaseScreenLock() {
        synchronized (killDelays) {
            if (screenLock != null && screenLock.isHeld()) {
                screenLock.release();
            }
        }
    }
}
