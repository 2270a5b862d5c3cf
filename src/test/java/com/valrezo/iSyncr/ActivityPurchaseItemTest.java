/*
 * Opens ActivityPurchaseItem while unpaid, checks the upgrade button and that the offer stays
 * open. It then marks the purchase as paid, sends "iupd" and waits for the activity to finish
 * itself. The @After method resets the paid flag and the receiver-validation property, both of
 * which outlive a single test.
 */
package com.valrezo.iSyncr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telriro.premiumhelper.e_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import iTunes.Sync.Android.R;

/**
 * The upgrade offer stays up for an unpaid user and closes itself on the "iupd" update broadcast
 * once a purchase exists. Receivers are checked for the export flag that Android 14 demands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class ActivityPurchaseItemTest {
    @After
    public void unpaid() {
        e_2.O().setPaidForTests(false);
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void offerShownWhileUnpaidAndClosedOnUpdateOncePurchased() throws Exception {
        // Set before the activity is built, so the receivers it registers during setup are
        // checked.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        ActivityController<ActivityPurchaseItem> controller =
                Robolectric.buildActivity(ActivityPurchaseItem.class).setup();
        ActivityPurchaseItem activity = controller.get();
        TextView upgrade = activity.findViewById(R.id.upgrade_btn);
        assertEquals("Upgrade >>", upgrade.getText().toString());
        assertFalse(activity.isFinishing());

        e_2.O().setPaidForTests(true);
        // Sent to the app's own package.
        activity.sendBroadcast(new Intent("iupd").setPackage(activity.getPackageName()));
        // Handling may be posted to the main looper, so it is idled up to 200 times with 10 ms
        // between, about two seconds, until the activity is finishing.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
    }
}
