/*
 * Drives the widget configuration flow on Robolectric's package manager. Two players are
 * installed, each with a media-button receiver and a launcher activity. The test then reads each
 * provider's appwidget-provider XML to confirm all three name ActivitySelectMusicPlayer as the
 * configure screen, and launches that screen with a widget id. It picks the second entry of the
 * dialog the screen shows, then checks that the pick is saved in SyncSettings and that the
 * activity returns RESULT_OK with the same widget id.
 */
package com.valrezo.mediaWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import app.mediaplayers.MediaAppTarget;
import app.settings.SyncSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Adding a widget: the launcher opens the configure activity its provider names, the user picks
 * one of the installed players, and that player is stored for the widget's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySelectMusicPlayerTest {

    /**
     * Registers a package under both filters a chooser may look for: a receiver answering
     * ACTION_MEDIA_BUTTON and a MAIN/LAUNCHER activity. The class names are built from the package
     * name, so each call adds distinct components.
     */
    private static void installPlayer(ShadowPackageManager pm, String pkg) {
        ComponentName receiver = new ComponentName(pkg, pkg + ".MediaButtonReceiver");
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The configure activity named by the provider's appwidget-provider meta-data. */
    private static String configureActivityOf(Application app, Class<?> provider) throws Exception {
        // The receiver's meta-data entry under META_DATA_APPWIDGET_PROVIDER holds the resource id
        // of the provider XML, and the meta-data is only loaded when GET_META_DATA is passed.
        int xml = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = app.getResources().getXml(xml);
        // Skips the document start and any text until the first start tag, which is the
        // appwidget-provider root whose configure attribute is read in the android namespace.
        while (parser.next() != XmlResourceParser.START_TAG) {
        }
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
    }

    @Test
    public void addingAWidgetStoresThePlayerChosenOnTheConfigureScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        installPlayer(pm, "com.maxmpz.audioplayer");
        installPlayer(pm, "com.tbig.playerpro");

        // All three widget sizes must point to the same configure activity.
        for (Class<?> provider : new Class<?>[] { MediaAppWidgetProviderOneByFour.class, MediaAppWidgetProviderNormal.class, MediaAppWidgetProviderBig.class }) {
            assertEquals(ActivitySelectMusicPlayer.class.getName(), configureActivityOf(app, provider));
        }
        // The component comes from the name the provider declares, not from the class directly, so
        // a wrong declaration fails here; 42 is an arbitrary widget id that must come back in the
        // result.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, configureActivityOf(app, MediaAppWidgetProviderBig.class)))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        ActivityController<ActivitySelectMusicPlayer> screen = Robolectric.buildActivity(ActivitySelectMusicPlayer.class, configure).setup();

        // The activity shows its choices as an AlertDialog list; with the two players installed
        // above, the adapter holds exactly two entries.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // The item is taken before the click so that its key prefix can be compared with what
        // SyncSettings reports afterwards.
        MediaAppTarget second = (MediaAppTarget) chooser.getListView().getAdapter().getItem(1);
        shadowOf(chooser).clickOnItem(1);

        assertEquals(second.getKeyPrefix(), SyncSettings.getMediaPlayer(app).getKeyPrefix());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertEquals(42, shadowOf(screen.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
