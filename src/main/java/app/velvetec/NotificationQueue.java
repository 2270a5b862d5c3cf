/*
 * Routes notification and foreground-service calls through one lazily created AsyncWorker. Each
 * public method packs its arguments into a NotificationMessage with an action code and enqueues
 * it, and the worker's process method later makes the matching NotificationManager or Service
 * call. The action codes are 0 cancel, 1 start foreground, 2 show and 3 stop foreground. A
 * Throwable raised inside the switch is logged and swallowed, so callers get no error back.
 */
package app.velvetec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;

public class NotificationQueue
{
    /**
     * Created on first use by ensureQueue and shared by every caller; nothing here clears it.
     */
    private static AsyncWorker<NotificationMessage> notificationQueue;

    public interface StartCallback
    {
        public void onStarted();
    }

    /**
     * One queued request; only the fields its action reads are filled, for example a cancel sets
     * just action and id.
     */
    private static class NotificationMessage
    {
        int action;
        Notification notification;
        int id;
        Service service;
        int flags;
        StartCallback callback;
        String tag;
        boolean removeNotification;
    }

    private static void ensureQueue()
    {
        if (notificationQueue == null)
            notificationQueue = new NotificationHandler();
    }

    public static void cancelNotification(int id)
    {
        ensureQueue();
        NotificationMessage msg = new NotificationMessage();
        msg.action = 0;
        msg.id = id;
        notificationQueue.enqueue(msg);
    }


    public static void showNotification(int id, Notification notification)
    {
        ensureQueue();
        NotificationMessage msg = new NotificationMessage();
        msg.action = 2;
        msg.id = id;
        msg.notification = notification;
        notificationQueue.enqueue(msg);
    }

    public static void startForegroundService(Service service, String tag, int id, Notification notification, int flags, StartCallback callback)
    {
        // A null service is rejected here, before queuing, so its callback is never called.
        if (service == null) return;
        ensureQueue();
        NotificationMessage msg = new NotificationMessage();
        msg.action = 1;
        msg.id = id;
        msg.notification = notification;
        msg.service = service;
        msg.flags = flags;
        msg.callback = callback;
        msg.tag = tag;
        notificationQueue.enqueue(msg);
    }

    public static void stopForegroundService(Service service, String tag, boolean removeNotification)
    {
        ensureQueue();
        NotificationMessage msg = new NotificationMessage();
        msg.action = 3;
        msg.service = service;
        msg.removeNotification = removeNotification;
        msg.tag = tag;
        notificationQueue.enqueue(msg);
    }

    private static class NotificationHandler extends AsyncWorker<NotificationMessage>
    {
        NotificationManager notificationManager;

        public NotificationHandler()
        {
            // ResourceStrings.context may still be null when the worker is built; process fetches
            // the manager then instead.
            Context context = ResourceStrings.context;
            if (context != null)
            {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        @Override
        protected void process(final NotificationMessage msg)
        {
            if (notificationManager == null)
                notificationManager = (NotificationManager) ResourceStrings.context.getSystemService(Context.NOTIFICATION_SERVICE);

            try
            {
                switch (msg.action)
                {
                    case 0:
                        notificationManager.cancel(msg.id);
                        break;
                    case 1:
                        // The three-argument startForeground passes the caller's foreground
                        // service type flags; on the other branch the flags are ignored.
                        if (DeviceCapabilities.isModernApi())
                        {
                            msg.service.startForeground(msg.id, msg.notification, msg.flags);
                        }
                        else
                        {
                            msg.service.startForeground(msg.id, msg.notification);
                        }
                        Logger.info(msg.tag + ", started in the foreground");
                        // Runs on the worker after startForeground returns; if that call throws,
                        // the catch below skips the callback.
                        if (msg.callback != null)
                            msg.callback.onStarted();
                        break;
                    case 2:
                        notificationManager.notify(msg.id, msg.notification);
                        break;
                    case 3:
                        Logger.info(msg.tag + ", stopped in the foreground");
                        // removeNotification decides whether the foreground notification is also
                        // taken down.
                        msg.service.stopForeground(msg.removeNotification);
                        break;
                }
            }
            catch (Throwable t)
            {
                // A stop request with a null service fails here as a logged NullPointerException,
                // after the stop message has already been logged.
                Logger.error(t);
            }
        }
    }
}
