/*
 * Binds to NLServiceKitKat through a local binder and asks it to register its controller. The
 * bound service, the bound flag and one pending failure callback are kept in static fields.
 * startListening binds on first use and stores the callback. When the connection arrives,
 * registerController runs, a failure is reported to the callback, and the callback is cleared.
 * Once bound, later calls invoke registerController directly on the stored service.
 */
package com.valrezo.MusicTracker;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valrezo.tools.ResourceStrings;

@TargetApi(18)
public class NotificationBinder {
    private static NLServiceKitKat service;
    private static boolean bound;
    private static ConnectionCallback listener;
    static NLServiceKitKat getService() {
        return service;
    }
    static ConnectionCallback getListener() {
        return listener;
    }
    static void setService(NLServiceKitKat s) {
        service = s;
    }
    static void setBound(boolean b) {
        bound = b;
    }
    static void setListener(ConnectionCallback l) {
        listener = l;
    }
    private static ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            setService(((NLServiceKitKat.LocalBinder)iservice).getService());
            try {
                getService().registerController();
            }
            catch (Exception e) {
                if (getListener() != null) {
                    getListener().onFailure();
                }
            }
            setListener(null);
            setBound(true);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            setBound(false);
        }

    };
    public interface ConnectionCallback {
        void onFailure();
    }
    /**
     * Returns false only when already bound but no service is stored. A fresh bind returns true
     * before the connection exists, so a later failure reaches only the callback. A second call
     * before onServiceConnected binds again and replaces the pending callback.
     */
    public static synchronized boolean startListening(ConnectionCallback l) {
        boolean success = true;
        if (!bound) {
            listener = l;
            Intent serviceIntent = new Intent(ResourceStrings.instance, NLServiceKitKat.class);
            serviceIntent.setAction("local_binder");
            ResourceStrings.instance.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } else {
            NLServiceKitKat l1 = getService();
            if (l1 != null) {
                l1.registerController();
            } else {
                success = false;
            }
        }
        return success;
    }
}
