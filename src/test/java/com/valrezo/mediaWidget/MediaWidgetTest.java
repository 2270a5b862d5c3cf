/*
 * Exercises a Big-size widget against the real provider, updater and
 * RatingsHandlerRetrieverService under Robolectric. A custom shadow makes provider-wide updates
 * reach the placed widget, and each test places a fresh widget. Each test pushes tracks through
 * queueTrackRating and polls the rendered views until they show the track. It then clicks views
 * built from the RemoteViews and inspects the results: broadcasts and service starts for the
 * player buttons, the DeltaRatings.xml file, the rating-changed broadcast and binder answers for
 * stars, and drawable resource ids for shuffle and repeat.
 */
package com.valrezo.mediaWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.mediaplayers.PlayerPro;
import app.mediaplayers.SamsungMusicService;
import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;
import app.settings.DrawableIds;
import app.settings.LayoutIds;
import app.settings.SyncManager;
import app.settings.SyncSettings;
import app.settings.ViewIds;

import com.valrezo.MusicTracker.MediaQueryHelper;
import com.valrezo.tools.DeviceStates.DeviceState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * A Big widget is placed, tracks reach it the way the app queues them (RatingsHandlerRetrieverService
 * jobs), and its buttons are tapped on the views the updater built.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaWidgetTest.ProviderUpdates.class)
public class MediaWidgetTest {

    /**
     * The framework sends an update by provider to each of its widgets, which the launcher draws
     * on its main thread; the stock shadow drops it.
     */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        /**
         * Looks up the widget ids when the update is issued, then posts the per-id update to the
         * main looper. The views therefore change only when a test idles that looper, as await and
         * tap do.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            int[] ids = getAppWidgetIds(provider);
            new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, views));
        }
    }

    /**
     * Set fresh before every test by placeBigWidget; widgetId addresses the one Big widget that
     * every helper reads its views from.
     */
    private Application app;
    private AppWidgetManager widgets;
    private int widgetId;

    @Before
    public void placeBigWidget() {
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
        // createWidget inflates the Big layout for this provider and returns the new widget's id.
        widgetId = shadowOf(widgets).createWidget(MediaAppWidgetProviderBig.class, LayoutIds.widgetBig);
    }

    /**
     * Builds a track whose file name sits under /music/; the number passed as albumId is stored
     * through setStartTime, and the tests pass 7 and 8 to match the album-art URIs they register.
     */
    private static TrackInfoWithIds track(String title, String artist, String album, long albumId) throws Exception {
        TrackInfoWithIds t = new TrackInfoWithIds(title, artist);
        t.setAlbum(album);
        t.setStartTime(albumId);
        t.setFileName("/music/" + title + ".mp3");
        return t;
    }

    /**
     * Polls up to 200 times, 50 ms apart, which is about ten seconds. Each round first runs work
     * posted to the main looper, such as ProviderUpdates' widget updates, then checks the
     * condition, so results from background threads can reach the views.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Looked up on every call so that checks see the views after the latest update.
     */
    private View widget() {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    private String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    /**
     * Queues the track the way the app does, then waits until the title view shows it. Later
     * assertions and clicks then act on this track's views and not the previous one's.
     */
    private void show(TrackInfoWithIds t) throws Exception {
        final String title = t.getTitle();
        RatingsHandlerRetrieverService.queueTrackRating(t);
        await(() -> title.equals(text(ViewIds.title)));
    }

    /**
     * Closes the stream it is handed once all bytes are read.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    @Test
    public void widgetShowsNowPlayingTrackAndItsArtwork() throws Exception {
        byte[] artOne = "art of album seven".getBytes(StandardCharsets.UTF_8);
        byte[] artTwo = "art of album eight".getBytes(StandardCharsets.UTF_8);
        // The two registered album-art ids, 7 and 8, are the ones given to the tracks shown below.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://media/external/audio/albumart/7"), new ByteArrayInputStream(artOne));
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://media/external/audio/albumart/8"), new ByteArrayInputStream(artTwo));

        // Showing two tracks in turn checks that the texts and artwork are replaced rather than
        // kept from the first track.
        show(track("First Song", "Artist One", "Album Seven", 7));
        show(track("Second Song", "Artist Two", "Album Eight", 8));

        assertEquals("Artist Two", text(ViewIds.artist));
        assertEquals("Album Eight", text(ViewIds.album));
        // The image is set by URI, read here from the ImageView's private mUri field. It must be
        // on the widget provider's authority, and reading it back must give the second album's
        // bytes, so the served file holds the latest track's art.
        Uri art = ReflectionHelpers.getField(widget().findViewById(ViewIds.albumArt), "mUri");
        assertEquals("iTunes.Sync.Android.WidgetProvider", art.getAuthority());
        assertEquals(new String(artTwo, StandardCharsets.UTF_8),
                new String(read(app.getContentResolver().openInputStream(art)), StandardCharsets.UTF_8));
    }

    @Test
    public void buttonsReachTheChosenPlayer() throws Exception {
        show(track("First Song", "Artist One", "Album Seven", 7));
        // Saves the receiver name on the player, then stores that player as the current choice
        // that the buttons use.
        PlayerPro chosen = new PlayerPro();
        ActivityInfo receiver = new ActivityInfo();
        receiver.name = "com.tbig.playerpro.MediaButtonReceiver";
        chosen.saveReceiver(app, receiver);
        SyncSettings.saveMediaPlayer(app, chosen);

        widget().findViewById(ViewIds.playPauseButton).performClick();
        widget().findViewById(ViewIds.nextButton).performClick();
        widget().findViewById(ViewIds.previousButton).performClick();
        // Runs whatever the clicks posted to the main thread before the broadcasts are inspected.
        ShadowLooper.idleMainLooper();

        int[] keys = { KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS };
        int k = 0;
        // Only media-button broadcasts count, and each must go to the saved receiver component.
        // They arrive in down/up pairs, so k / 2 maps k = 0 and 1 to play/pause, 2 and 3 to next,
        // and 4 and 5 to previous.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())) {
                continue;
            }
            assertEquals(new ComponentName("com.tbig.playerpro", "com.tbig.playerpro.MediaButtonReceiver"), sent.getComponent());
            KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(keys[k / 2], key.getKeyCode());
            k++;
        }
        assertEquals("a down and an up key for each of the three buttons", 6, k);

        // A player driven through its service gets the service command instead.
        SyncSettings.saveMediaPlayer(app, new SamsungMusicService());
        widget().findViewById(ViewIds.nextButton).performClick();
        ShadowLooper.idleMainLooper();
        // Drains started services in order until the next command turns up. Any other start is
        // skipped, and null means no start matched.
        Intent command = shadowOf(app).getNextStartedService();
        while (command != null && !"com.sec.android.app.music.musicservicecommand.next".equals(command.getAction())) {
            command = shadowOf(app).getNextStartedService();
        }
        assertNotNull(command);
        assertEquals("com.sec.android.app.music.CorePlayerService", command.getComponent().getClassName());
    }

    @Test
    public void ratingFromTheWidgetIsStoredWrittenAndAnnounced() throws Exception {
        // The phone's storage is mounted, and the app finds its sync folder there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each setup step runs on a separate thread that is joined, so its work completes off the
        // main looper before the next step begins.
        Thread storage = new Thread(() -> SyncManager.reset(app));
        storage.start();
        storage.join();
        Thread register = new Thread(() -> {
            try {
                MediaQueryHelper.addServiceEntry("com.valrezo.AnotherMusicPlayer");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        register.start();
        register.join();
        // Waits until the registered package is in the service map, matched regardless of case;
        // the RatingChanged broadcast checked later must be addressed to that package.
        await(() -> MediaQueryHelper.getServiceMap().containsCaseInsensitive("com.valrezo.AnotherMusicPlayer"));
        show(track("First Song", "Artist One", "Album Seven", 7));
        // Each star click is followed by a wait until DeltaRatings.xml names the song, so the
        // second track is shown only after the first rating has been written.
        widget().findViewById(ViewIds.star5).performClick();
        await(() -> deltaRatings().contains("First Song"));
        show(track("Second Song", "Artist Two", "Album Eight", 8));
        widget().findViewById(ViewIds.star3).performClick();
        await(() -> deltaRatings().contains("Second Song"));

        // The file keeps every rating made since the last sync.
        String xml = deltaRatings();
        assertTrue(xml, xml.contains("songName=\"First Song\" artistName=\"Artist One\" albumName=\"Album Seven\" rating=\"5\""));
        assertTrue(xml, xml.contains("songName=\"Second Song\" artistName=\"Artist Two\" albumName=\"Album Eight\" rating=\"3\""));

        Intent changed = null;
        // Keeps the last RatingChanged broadcast, which must be the one for the second rating.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.valrezo.MusicData.RatingChanged".equals(sent.getAction())) {
                changed = sent;
            }
        }
        assertNotNull(changed);
        assertEquals("com.valrezo.AnotherMusicPlayer", changed.getPackage());
        // The track travels as a string extra that TrackInfo parses back.
        TrackInfo announced = new TrackInfo(changed.getStringExtra("track"));
        assertEquals("Second Song", announced.getTitle());
        assertEquals(Integer.valueOf(60), announced.getProviderId());

        // The widget shows three stars, and a player asking over the binder gets each song's stars.
        await(() -> DrawableIds.starFilled == drawableOf(ViewIds.star3) && DrawableIds.starEmpty == drawableOf(ViewIds.star4));
        // A newly created service is bound by calling onBind directly, and the returned binder is
        // queried in-process.
        IBinder binder = Robolectric.buildService(RatingsHandlerRetrieverService.class).create().get().onBind(new Intent());
        assertEquals(5, starsOverBinder(binder, "First Song", "Artist One", "Album Seven"));
        assertEquals(3, starsOverBinder(binder, "Second Song", "Artist Two", "Album Eight"));
    }

    /** What a player bound to com.valrezo.mediaWidget.ISyncrServiceInterface writes and reads. */
    private static int starsOverBinder(IBinder binder, String title, String artist, String album) throws Exception {
        // Writes the interface token, then title, artist and album in that order. It calls the
        // interface's second method (FIRST_CALL_TRANSACTION + 1) and reads the reply as an
        // exception header followed by one int.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.valrezo.mediaWidget.ISyncrServiceInterface");
        data.writeString(title);
        data.writeString(artist);
        data.writeString(album);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
        reply.readException();
        return reply.readInt();
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheirModes() throws Exception {
        show(track("First Song", "Artist One", "Album Seven", 7));
        // The Big layout shows the shuffle button, and shuffle starts off.
        assertEquals(View.VISIBLE, widget().findViewById(ViewIds.shuffleButton).getVisibility());
        assertEquals(DrawableIds.shuffleOff, drawableOf(ViewIds.shuffleButton));

        // Shuffle and repeat taps go through the service, which tap runs. Repeat steps from all to
        // one, and shuffle must stay on while repeat changes.
        tap(ViewIds.shuffleButton);
        await(() -> DrawableIds.shuffleOn == drawableOf(ViewIds.shuffleButton));

        tap(ViewIds.repeatButton);
        await(() -> DrawableIds.repeatAll == drawableOf(ViewIds.repeatButton));
        tap(ViewIds.repeatButton);
        await(() -> DrawableIds.repeatOne == drawableOf(ViewIds.repeatButton));
        assertEquals(DrawableIds.shuffleOn, drawableOf(ViewIds.shuffleButton));
    }

    /** Taps a button whose provider hands the tap to RatingsHandlerRetrieverService, and runs the service as the system would. */
    private void tap(int viewId) {
        // Clicks, then lets the main looper deliver what the click sent. It then drains every
        // started service and runs only those addressed to RatingsHandlerRetrieverService, through
        // create and startCommand(0, 1).
        widget().findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            if (RatingsHandlerRetrieverService.class.getName().equals(start.getComponent().getClassName())) {
                Robolectric.buildService(RatingsHandlerRetrieverService.class, start).create().startCommand(0, 1);
            }
        }
    }

    private int drawableOf(int viewId) {
        ImageView v = widget().findViewById(viewId);
        // Returns the resource id the drawable was created from, or 0 when the view has no
        // drawable.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** DeltaRatings.xml in the sync folder, or "" while there is none. */
    private String deltaRatings() throws Exception {
        // Looks under the internal path first, then the external one, and returns the first
        // syncr/DeltaRatings.xml it finds.
        DeviceState storage = SyncManager.getInstance();
        for (String root : new String[] { storage.getInternalPath(), storage.getExternalPath() }) {
            File f = new File(root, "syncr/DeltaRatings.xml");
            // new File accepts a null parent and resolves the child as a relative path, so the
            // null check here is what skips a missing root.
            if (root != null && f.exists()) {
                return new String(read(new FileInputStream(f)), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
