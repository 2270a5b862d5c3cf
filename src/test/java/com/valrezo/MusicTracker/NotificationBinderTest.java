/*
 * Binds NotificationBinder to an NLServiceKitKat instance through Robolectric. The bind is mapped
 * only for an intent carrying the "local_binder" action, so getService returning that same
 * instance shows startListening binds with exactly that action.
 */
package com.valrezo.MusicTracker;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valrezo.iSyncr.ISyncrApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class NotificationBinderTest {
    /** The KitKat listener hands its local binder only to the action it answers. */
    @Test
    public void bindsToTheKitKatListenerThroughItsLocalBinder() {
        Application app = RuntimeEnvironment.getApplication();
        NLServiceKitKat listener = Robolectric.setupService(NLServiceKitKat.class);
        Intent bind = new Intent(app, NLServiceKitKat.class).setAction("local_binder");
        // The mapping matches this intent only. A bind with any other action would not receive
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, NLServiceKitKat.class), listener.onBind(bind));

        NotificationBinder.startListening(() -> { });
        // Idling the main looper delivers the service connection, which sets what getService
        // returns.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(listener, NotificationBinder.getService());
    }
}
