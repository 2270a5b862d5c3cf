package app.velvetec;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler whose messages run on its own background thread, named by the constructor argument.
 * detach() drops the queued messages and ends the thread.
 */
public class BaseResultHandler extends Handler {

    private int state;

    public BaseResultHandler(String name) {
        super(startThread(name));
    }

    private static Looper startThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }

    public void detach() {
        removeCallbacksAndMessages(null);
        getLooper().quitSafely();
    }

    /** Queues the message ahead of all waiting ones, so it is handled next. */
    public void deliver(Message msg) {
        sendMessageAtFrontOfQueue(msg);
    }

    public void setState(int state) {
        this.state = state;
    }
}
