/*
 * Base handler that carries an object from a caller to a subclass in three steps: dispatch or send
 * queues it, handleMessage computes a result from it, and onResult receives that result on the
 * activity's UI thread. Calls are dropped once the handler is cancelled or its activity is
 * detached or finishing, and the activity is checked again before the result is posted. The mode
 * chosen at construction decides how sendMessage lets the queued message go.
 */
package app.velvetec;

import android.app.Activity;
import android.os.Message;

public abstract class ActivityResultHandler extends BaseResultHandler
{
    public static final int SEND_MODE = 0;
    public static final int POST_MODE = 1;
    public static final int NONE_MODE = 2;
    private Activity _activity;
    private boolean _notifyOnUi;
    private boolean _cancelled;
    private boolean _callOnMainThread;
    private int _mode = SEND_MODE;

    public ActivityResultHandler(String name, Activity context, boolean callOnMainThread, boolean notifyOnUi, int mode)
    {
        super(name);
        _activity = context;
        _callOnMainThread = callOnMainThread;
        _notifyOnUi = notifyOnUi;
        _mode = mode;
    }

    protected abstract void onPrepare(Object r);

    protected abstract Object computeResult(Object obj);

    protected abstract void onResult(Object obj, Object result);

    @Override
    public final void handleMessage(Message msg)
    {
        final Object obj = msg.obj;
        final Activity ctx = _activity;
        // Reads _activity once into a local, so a detach on another thread cannot null it between
        // these checks and runOnUiThread.
        if (ctx == null || ctx.isFinishing()) return;
        final Object result = computeResult(obj);
        // When _notifyOnUi is false the computed result is discarded and onResult is never called.
        if (_notifyOnUi && !ctx.isFinishing()) {
            ctx.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    handleResult(obj, result);
                }
            });
        }
    }

    private void handleResult(Object obj, Object result) {
        onResult(obj, result);
    }

    public void detach()
    {
        super.detach();
        _activity = null;
    }

    /** Stops for good: later dispatch calls send nothing. */
    public void cancel()
    {
        _cancelled = true;
        detach();
    }

    public void notifyOnUi()
    {
        detach();
    }

    public void send(Object r)
    {
        dispatch(r);
    }

    public void dispatch(final Object r)
    {
        if (_cancelled) return;
        if (_activity == null || _activity.isFinishing()) return;
        // Only this path calls onPrepare, on the UI thread before queuing; the other path queues
        // without it.
        if (_callOnMainThread) {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    deliverResult(r);
                }
            });
        } else {
            sendMessage(r);
        }
    }

    private void deliverResult(Object r) {
        onPrepare(r);
        sendMessage(r);
    }

    private void sendMessage(Object r)
    {
        Message m = obtainMessage(0, r);
        // A mode other than the three constants sends nothing.
        switch (_mode)
        {
            case SEND_MODE:
                m.sendToTarget();
                break;
            case POST_MODE:
                deliver(m);
                break;
            case NONE_MODE:
                setState(0);
                m.sendToTarget();
        }
    }
}
