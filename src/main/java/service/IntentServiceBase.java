/*
 * Runs started intents on a private HandlerThread created in onCreate. onStartCommand wraps each
 * intent and its start id in a Message, and the worker's handler calls onHandleIntent and then
 * stopSelf with that id; onDestroy quits the looper. Binding, unbinding and status pass through
 * chains of hooks that end in empty, null or false defaults, so a subclass overrides whichever
 * name it uses.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * A Service whose started intents are queued and handled one at a time, in arrival order, on one
 * worker thread; after each one it calls stopSelf(startId), so the service stops once the last
 * queued intent is done. With redelivery set, an intent that was being handled when the process
 * died is delivered again. Subclasses handle intents in onHandleIntent and may bind through
 * handleBind/handleUnbind; the hooks carry a second name each, one per subclass spelling.
 */
public abstract class IntentServiceBase extends Service {
    private final String name;
    private final boolean redelivery;
    private volatile Looper workerLooper;
    private volatile Handler workerHandler;

    public IntentServiceBase(String name, boolean redelivery) {
        super();
        this.name = name;
        this.redelivery = redelivery;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + name + "]");
        thread.start();
        workerLooper = thread.getLooper();
        workerHandler = new Handler(workerLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
                // stopSelf(startId) is ignored while a later start id has been delivered. With
                // starts 1, 2 and 3 queued, the service stays up after 1 and 2 and stops only
                // after 3.
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = workerHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        workerHandler.sendMessage(msg);
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless other starts are pending.
        return redelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting drops any messages still queued, so intents not yet handled when the service is
        // destroyed never run.
        workerLooper.quit();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each started intent.
     */
    protected void onHandleIntent(Intent intent) {
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return handleBind(intent);
    }

    public IBinder handleBind(Intent intent) {
        return getBinder(intent);
    }

    public IBinder getBinder(Intent intent) {
        // Null by default, so binding yields no interface unless a subclass overrides one of the
        // three names.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return handleUnbind(intent);
    }

    /**
     * True asks for onRebind when clients bind again.
     */
    public boolean handleUnbind(Intent intent) {
        return shouldHandleIntent(intent);
    }

    public boolean shouldHandleIntent(Intent intent) {
        return false;
    }

    /**
     * Status text of the service, for subclasses that show it. The base posts none itself.
     */
    protected void onStatus(String status) {
    }

    protected void onProgress(String status) {
        onStatus(status);
    }

    protected void logStatus(String status) {
        onStatus(status);
    }

    protected void handleAction(String status) {
        onStatus(status);
    }
}
