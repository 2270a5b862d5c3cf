/*
 * Listens for media playback changes through a RemoteController and forwards them to
 * MetadataRouter. onCreate builds the controller with this service as its listener, but updates
 * arrive only after a client bound through LocalBinder calls registerController; onDestroy
 * unregisters it. Metadata updates become a TrackInfoWithIds with title, artist and album plus any
 * artwork bitmap. Play-state updates become a TrackInfoWithIds whose priority carries the mapped
 * state. Each forwarded event is stamped with System.currentTimeMillis().
 */
package com.valrezo.MusicTracker;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.RemoteController.MetadataEditor;
import android.media.RemoteController.OnClientUpdateListener;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;

import app.mediastore.TrackInfoWithIds;
import com.valrezo.tools.Logger;

@TargetApi(19)
public class NLServiceKitKat extends NotificationListenerService implements OnClientUpdateListener
{
	public class LocalBinder extends Binder {
		public NLServiceKitKat getService() {
			// Return this instance so clients can call public methods
			return NLServiceKitKat.this;
		}
	}

	private RemoteController remoteController;
	private Context context;
	/**
	 * Holds the last state sent: 5 while playing, 1 for any other state; 9 is only its value
	 * before the first update.
	 */
	int playbackState = 9;
	private IBinder binder = new LocalBinder();

	@Override
	public void onClientChange(boolean clearing) {
	}

	@SuppressWarnings("javadoc")
	@Override
	public void onClientMetadataUpdate(MetadataEditor metadataEditor) {
		long dateTime = System.currentTimeMillis();

		String trackName = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
		String artistName = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
		String albumName = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "");

		Bitmap obj = null;
		// getBitmap returns the supplied default, here null, when the client gives no artwork, so
		// null is forwarded then.
		obj = metadataEditor.getBitmap(MetadataEditor.BITMAP_KEY_ARTWORK, obj);

		try {
			TrackInfoWithIds trackInfo = new TrackInfoWithIds(trackName, artistName);
			trackInfo.setAlbum(albumName);

			MetadataRouter.onMetadataChanged(trackInfo, obj, dateTime, true, true);
		} catch (JSONException e) {
			// A JSONException while building the track is logged and the update is dropped.
			Logger.logException(e);
		}

	}

	@Override
	public void onClientPlaybackStateUpdate(int state) {
		long positionMs = System.currentTimeMillis();

		// Every state other than playing, including paused and stopped, maps to 1.
		if(state == RemoteControlClient.PLAYSTATE_PLAYING) {
			playbackState = 5;
		} else {
			playbackState = 1;
		}

		try {
			// Only the priority carries information here; title and artist are fixed strings.
			TrackInfoWithIds trackInfo = new TrackInfoWithIds("!^!","!^!");
			trackInfo.setPriority(playbackState);
			MetadataRouter.onPlayStateChanged(trackInfo, positionMs, true, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the state and forwards it exactly as the single-argument overload does.
	 */
	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs,
											long currentPosMs, float speed) {
		long positionMs = System.currentTimeMillis();

		if(state == RemoteControlClient.PLAYSTATE_PLAYING) {
			playbackState = 5;
		} else {
			playbackState = 1;
		}

		try {
			TrackInfoWithIds trackInfo = new TrackInfoWithIds("!^!","!^!");
			trackInfo.setPriority(playbackState);
			MetadataRouter.onPlayStateChanged(trackInfo, positionMs, true, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClientTransportControlUpdate(int transportControlFlags) {
	}

	@Override
	public void onCreate(){
		context = this.getApplicationContext();
		remoteController = new RemoteController(context, this);
	}

	@Override
	public void onDestroy() {
		unregisterController();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

	/**
	 * Must run after onCreate, since it uses context and remoteController. On success it requests
	 * artwork up to 1024x1024 and turns on position sync, whose reflection failures throw
	 * RuntimeException out of this method; a refused registration is reported to ScrobbleManager
	 * instead of thrown.
	 */
	public void registerController() {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am.registerRemoteController(remoteController)) {
			remoteController.setArtworkConfiguration(1024, 1024);
			enablePlaybackPositionSync(remoteController, 1);
		} else {
			ScrobbleManager.reportError(new RuntimeException("Error while registering RemoteController!"));
		}	
	}

	public void unregisterController() { 
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.unregisterRemoteController(remoteController);
	}

	/**
	 * Uses reflection to load IRemoteControlDisplay, the non-public AudioManager method
	 * remoteControlDisplayWantsPlaybackPositionSync and the RemoteController field mRcd, then
	 * invokes the method with that field's value and true. Each step's failure becomes a
	 * RuntimeException naming that step.
	 */
	private void enablePlaybackPositionSync(RemoteController remoteController, int mode) {
		Object binder;
		final Method m_rcd;
		final AudioManager am;
		final Class<?> RemoteController_IRemoteControlDisplay;

		// Only modes 0 and 1 pass; any other value throws before any reflection.
		if((mode!=0) && (mode!=1)) {
			throw new IllegalArgumentException("Unknown synchronization mode "+mode);
		}

		try {
			RemoteController_IRemoteControlDisplay = Class.forName("android.media.IRemoteControlDisplay");
		} catch (ClassNotFoundException cnfe) {
			throw new RuntimeException("Class IRemoteControlDisplay doesn't exist"
					+", can't access it with reflection");
		}

		try {
			m_rcd = AudioManager.class.getDeclaredMethod("remoteControlDisplayWantsPlaybackPositionSync",
					RemoteController_IRemoteControlDisplay, boolean.class);
			// setAccessible lets the non-public method be invoked below.
			m_rcd.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync() doesn't exist"
					+", can't access it with reflection");
		}

		try {
			Field f_rcd = RemoteController.class.getDeclaredField("mRcd");
			f_rcd.setAccessible(true);
			// Reads mRcd from this service's controller, which is then cast to
			// IRemoteControlDisplay for the call.
			binder = f_rcd.get(this.remoteController);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException("Field mRcd doesn't exist, can't access it with reflection");
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Field mRcd can't be accessed - access denied");
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Field mRcd can't be accessed - invalid argument");
		}

		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
			m_rcd.invoke(am, RemoteController_IRemoteControlDisplay.cast(binder), true);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync()"
					+" invocation failure - access denied");
		} catch (IllegalArgumentException e2) {
			throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync()"
					+" invocation failure - invalid arguments");
		} catch (InvocationTargetException e3) {
			throw new RuntimeException("Method remoteControlDisplayWantsPlaybackPositionSync()"
					+" invocation failure - invalid invocation target");
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The "local_binder" action returns LocalBinder for in-process clients; any other intent
		// gets the listener binder the system uses to connect the service.
		if ("local_binder".equals(intent.getAction()))
		{
			return binder;
		}
		else
		{
			return super.onBind(intent);
		}
	}
}
