/*
 * Receives media-player broadcasts, stamps each with its UTC receipt time, and queues it as a
 * non-persistent job in the shared job manager so the work leaves the broadcast thread. When the
 * job runs, dispatchAction matches the action string against a long chain of known player actions;
 * many are accepted and dropped, and the rest go to per-player handlers. Those handlers read the
 * track, artist, album and optional position, duration, play state and id extras into a
 * TrackInfoWithIds and pass it to MetadataRouter. The static suppressed flag makes most handlers
 * return before routing anything, and parseTrackId converts the id extra for several of them.
 */
package com.valrezo.MusicTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import app.velvetec.CaseInsensitiveMap;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;

import app.mediastore.TrackInfoWithIds;

import player.PlayerSpec;

public class MetadataReceiver extends BroadcastReceiver
{
	/**
	 * Read by handlePlayerState, handleWithoutPosition, handleBeatsMusic, handleAudioPlayer and
	 * handleAslfms, which return without routing while it is true; the Spotify handlers and
	 * forwardPrivTrack do not read it. Being static, one assignment affects every receiver
	 * instance.
	 */
	public static boolean suppressed = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Intents without an action are dropped here, which lets dispatchAction call action.equals
		// without a null check.
		if (intent.getAction() != null)
		{
			// Priority 0, and every job shares the metadata group, so the job queue runs them one
			// at a time in the order they were added; non-persistent jobs are held only in memory
			// and are not restored after the process dies.
			Params params = new Params(0);
			params.addTags("metadata");
			params.setGroupId("metadata");
			params.setPersistent(false);

			try
			{
				// The receipt time is recorded before the hand-off so the queued job still knows
				// when the broadcast arrived. Adding an extra can unparcel the existing ones,
				// which is where BadParcelableException can come from; in that case the broadcast
				// is only logged and never queued.
				intent.putExtra("systemTime", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
				ThreadRunner.execute(() ->  runInBackground(params, intent));
			}
			catch (BadParcelableException ex)
			{
				Logger.logException(ex);
			}
		}
	}

	/**
	 * Runs off the receiver thread. If ScrobbleManager has no job manager yet, the intent is
	 * discarded, and any exception while building or adding the job is swallowed.
	 */
	private void runInBackground(Params params, Intent intent)
	{
		try
		{
			IntentTask task = new IntentTask(params, intent);
			JobManager jm = ScrobbleManager.getJobManager();
			if (jm != null)
				jm.addJob(task);
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Handle incoming intent
	 */
	private class IntentTask extends Job
	{
		Intent intent;

		public IntentTask(Params params, Intent intent)
		{
			super(params);
			this.intent = intent;
		}

		@Override
		public void onAdded()
		{

		}

		/**
		 * Called by the job manager on its worker, so all per-action routing happens here and not
		 * in onReceive.
		 */
		@Override
		public void onRun() throws Throwable
		{
			Logger.debug("Yay! Time to process!");
			dispatchAction(intent);
		}

		@Override
		protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1)
		{
			return null;
		}

		@Override
		protected void onCancel(int jobNotificationId, Throwable t)
		{

		}

		/**
		 * Compares the action with each known string in turn and runs only the first branch that
		 * matches, so an action listed in two branches only ever reaches the earlier one. Actions
		 * matching no branch are ignored, just like those in the empty branches.
		 */
		private void dispatchAction(Intent intent) throws JSONException
		{
			// Actions with an empty branch are known but ignored
			String action = intent.getAction();
			if (action.equals("add_star"))
			{
				// Handled by the outer class: the track comes from the privTrack JSON extra
				// instead of the usual track fields.
				forwardPrivTrack(intent);
			}
			else if (action.equals("com.valrezo.AnotherMusicPlayer.metachanged"))
			{
				handleAnotherMusicPlayer(intent);
			}
			else if (action.equals("com.valrezo.AnotherMusicPlayer.playstatechanged"))
			{
				handleAnotherMusicPlayer(intent);
			}
			else if (action.equals("com.valrezo.music.metachanged"))
			{
				try
				{
					// Only handle when none of these players is in the service map
					CaseInsensitiveMap<PlayerSpec> playerSpecs = MediaQueryHelper.getServiceMap();
					// containsCaseInsensitive means a key that differs only in letter case also
					// counts as present.
					if (!(playerSpecs.containsCaseInsensitive("com.valrezo.music")
						|| (playerSpecs.containsCaseInsensitive("music.musicplayer"))
						|| (playerSpecs.containsCaseInsensitive("music.musicplayer.blue"))))
					{
						handleJrtMusic(intent);
					}
				}
				catch (JSONException ex)
				{
					// A JSONException from reading the service map or from handleJrtMusic is
					// logged here, so this action never fails the job.
					Logger.logException(ex);
				}
			}
			else if (action.equals("com.valrezo.music.playstatechanged"))
			{
				try
				{
					// Only handle when none of these players is in the service map
					CaseInsensitiveMap<PlayerSpec> playerSpecs = MediaQueryHelper.getServiceMap();
					if (!(playerSpecs.containsCaseInsensitive("com.valrezo.music")
						|| (playerSpecs.containsCaseInsensitive("music.musicplayer")
						|| (playerSpecs.containsCaseInsensitive("music.musicplayer.blue")))))
					{
						handleJrtMusic(intent);
					}
				}
				catch (JSONException ex)
				{
					Logger.logException(ex);
				}
			}
			else if (action.equals("com.android.music.metachanged"))
			{
				handleAndroidMusic(intent);
			}
			else if (action.equals("com.android.music.playstatechanged"))
			{
				handleAndroidMusic(intent);
			}
			else if (action.equals("com.android.music.playstatusresponse"))
			{
			}
			else if (action.equals("com.rdio.android.metachanged"))
			{
				handleRdio(intent);
			}
			else if (action.equals("com.rdio.android.playstatechanged"))
			{
				handleRdio(intent);
			}
			else if (action.equals("com.miui.player.metachanged")
				|| action.equals("com.miui.player.playstatechanged"))
			{
			}
			else if ((action.equals("com.samsung.MusicPlayer.metachanged"))
				|| action.equals("com.samsung.sec.metachanged")
				|| action.equals("com.samsung.music.metachanged"))
			{
			}

			else if (action.equals("com.samsung.sec.android.MusicPlayer.metachanged") ||
				action.equals("com.samsung.sec.android.MusicPlayer.playstatechanged"))
			{
			}
			else if (action.equals("com.lge.music.metachanged")
				|| action.equals("com.lge.music.playstatechanged"))
			{
			}
			else if (action.equals("com.sec.android.app.music.metachanged")
				|| action.equals("com.sec.android.app.music.playstatechanged")
				|| action.equals("com.sec.android.app.music.musicservicecommand.mediainfo"))
			{
			}
			else if (action.equals("com.rhapsody.metachanged")
				|| action.equals("com.rhapsody.playstatechanged"))
			{
			}
			else if (action.equals("com.maxmpz.audioplayer.playstatechanged"))
			{
			}
			else if (action.equals("net.jjc1138.android.scrobbler.action.MUSIC_STATUS"))
			{
			}
			else if (action.equals("com.andrew.apollo.metachanged"))
			{
			}
			else if (action.equals("com.amazon.mp3.playstatechanged") ||
				action.equals("com.amazon.mp3.metachanged"))
			{
			}
			else if (action.equals("com.spotify.music.metadatachanged"))
			{
				// Metadata and play-state broadcasts from this package go to separate handlers,
				// and only the playback one sets a play state.
				handleSpotifyMetadata(intent, "com.spotify.music");
			}
			else if (action.equals("com.spotify.music.playbackstatechanged"))
			{
				handleSpotifyPlayback(intent, "com.spotify.music");
			}
			else if (action.equals("com.jetappfactory.jetaudio.playstatechanged")
				|| action.equals("com.jetappfactory.jetaudio.metachanged")
				|| action.equals("com.jetappfactory.jetaudioplus.playstatechanged")
				|| action.equals("com.jetappfactory.jetaudioplus.metachanged"))
			{
			}
			else if (action.equals("com.e8tracks.playstatechanged")
				|| action.equals("com.e8tracks.metachanged"))
			{
			}
			else if (action.equals("com.doubleTwist.androidPlayer.metachanged"))
			{
				handlePlayerState(intent, "com.doubleTwist.androidPlayer", "playing");
			}
			else if (action.equals("com.doubleTwist.androidPlayer.playstatechanged"))
			{
				handlePlayerState(intent, "com.doubleTwist.androidPlayer", "playing");
			}
			else if (action.equals("com.tbig.playerpro.metachanged"))
			{
				handlePlayerState(intent, "com.tbig.playerpro", "playing");
			}
			else if (action.equals("com.tbig.playerpro.playstatechanged"))
			{
				handlePlayerState(intent, "com.tbig.playerpro", "playing");
			}
			else if (action.equals("com.tbig.playerprotrial.metachanged"))
			{
				handlePlayerState(intent, "com.tbig.playerprotrial", "playing");
			}
			else if (action.equals("com.tbig.playerprotrial.playstatechanged"))
			{
				handlePlayerState(intent, "com.tbig.playerprotrial", "playing");
			}
			else if (action.equals("com.nullsoft.winamp.metachanged")
				|| action.equals("com.nullsoft.winamp.playstatechanged")
				|| action.equals("com.miui.player.playbackcomplete")
				|| action.equals("com.miui.player.metachanged")
				|| action.equals("com.miui.player.queuechanged")
				|| action.equals("com.miui.player.playstatechanged")
				|| action.equals("com.dell.media.metachanged")
				|| action.equals("com.dell.media.playbackcomplete")
				|| action.equals("com.dell.media.playstatechanged")
				|| action.equals("com.android.music.playbackcomplete")
				|| action.equals("com.android.music.queuechanged")
				|| action.equals("com.valrezo.music.playstatechanged"))
			{
			}
			else if (action.equals("com.htc.music.playstatechanged"))
			{
				handlePlayerState(intent, "com.htc.music", "playing");
			}
			else if (action.equals("com.htc.music.metachanged"))
			{
				handlePlayerState(intent, "com.htc.music", "playing");
			}
			else if (action.equals("com.htc.music.playbackcomplete"))
			{
				handlePlayerState(intent, "com.htc.music", "playing");
			}
			else if (action.equals("com.adam.aslfms.notify.playstatechanged"))
			{
				handleAslfms(intent);
			}
			else if (action.equals("fm.last.android.metachanged")
				|| action.equals("fm.last.android.playbackpaused")
				|| action.equals("fm.last.android.playbackcomplete"))
			{
			}
			else if (action.equals("musicPlayer.service.updatePlayComplete")
				|| action.equals("musicPlayer.service.updateMediaInfo")
				|| action.equals("musicPlayer.service.updatePlayInfo"))
			{
			}
			else if (action.equals("com.sonyericsson.music.TRACK_COMPLETED")
				|| action.equals("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED")
				|| action.equals("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED"))
			{
			}
		}

		/**
		 * Several players send the generic com.android.music actions, so the sender is told apart
		 * by extras, tested in this order. The first test that passes decides which package name
		 * MetadataRouter receives.
		 */
		private void handleAndroidMusic(Intent intent) throws JSONException
		{
			if (intent.hasExtra("com.maxmpz.audioplayer.source"))
			{
				handleAudioPlayer(intent);
			}
			else if (intent.hasExtra("gonemad.gmmp"))
			{
				// gonemad.gmmp broadcasts without a playing extra take the path that sets no play
				// state, position or duration.
				if (intent.hasExtra("playing"))
				{
					handlePlayerState(intent, "gonemad.gmmp", "playing");
				}
				else
				{
					handleWithoutPosition(intent, "gonemad.gmmp");
				}
			}
			else if (intent.hasExtra("streaming"))
			{
				handlePlayerState(intent, "com.google.android.music", "playing");
			}
			else if (intent.hasExtra("isfavorite") && intent.hasExtra("shuffleMode"))
			{
				handlePlayerState(intent, "another.music.player", "playing");
			}
			else if ("samsung".equals(Build.MANUFACTURER.toLowerCase()) && intent.hasExtra("playerState"))
			{
				handlePlayerState(intent, "com.sec.android.app.music", "playing");
			}
			else
			{
				// Player not identified by its extras
				handleBeatsMusic(intent);
			}

		}

		/**
		 * Handle com.android.music intents whose player could not be identified
		 *
		 */
		private void handleBeatsMusic(Intent intent) throws JSONException
		{
			if (suppressed)
			{
				return;
			}

			// Beats is assumed only when the broadcast lacks a playing extra and that package is
			// installed. Otherwise the intent goes through the generic handler under the package
			// name !^!, where a missing playing extra yields play state 9.
			if (!intent.hasExtra("playing") && ActivityResults.isPackageInstalled(ResourceStrings.context, "com.beatsmusic.android.client", false))
			{
				// Beats music - no play state in the intent, so use the audio manager's
				AudioManager am = (AudioManager)ResourceStrings.context.getSystemService(Context.AUDIO_SERVICE);
				// isMusicActive reports whether any music is playing on the device, and a null
				// AudioManager counts as not playing; the result maps to play state 5 when active
				// and 1 otherwise.
				boolean playing = am != null && am.isMusicActive();

				String track = intent.getStringExtra("track");
				String artist = intent.getStringExtra("artist");
				String album = intent.getStringExtra("album");
				String packageName = "com.beatsmusic.android.client";
				int priority = playing ? 5 : 1;

				TrackInfoWithIds ti = new TrackInfoWithIds(track, artist);
				ti.setAlbum(album);
				ti.setPackageName(packageName);
				ti.setPlayState(priority);

				MetadataRouter.onMetadataChanged(ti, null, System.currentTimeMillis(), false, true);
			}
			else
			{
				handlePlayerState(intent, "!^!", "playing");
			}
		}

		/**
		 * Handle plain music intents from Poweramp
		 *
		 */
		private void handleAudioPlayer(Intent intent) throws JSONException
		{
			if (suppressed)
			{
				return;
			}

			String track = intent.getStringExtra("track");
			// Without a track extra nothing is routed.
			if (track != null)
			{
				// A title such as A-B-C splits into three parts and is cut to A, while a title
				// with one hyphen, such as A-B, has two parts and is kept whole.
				if (track.contains("-"))
				{
					String[] parts = track.split("-");
					if (parts.length > 2)
					{
						track = parts[0];
					}
				}
				String artist = intent.getStringExtra("artist");
				String album = intent.getStringExtra("album");
				int priority = intent.getBooleanExtra("playing", false) ? 5 : 1;

				TrackInfoWithIds ti = new TrackInfoWithIds(track, artist);

				ti.setPackageName("com.maxmpz.audioplayer");
				ti.setAlbum(album);
				ti.setPlayState(priority);

				MetadataRouter.onMetadataChanged(ti, null, System.currentTimeMillis(), false, true);
			}
		}

        /**
         * Handle com.rdio.android intents
         *
         * @param intent
         */
		private void handleRdio(Intent intent) throws JSONException
		{
            // This player's play state is read from the isPlaying extra instead of playing.
            handlePlayerState(intent, "com.rdio.android.ui", "isPlaying");
        }

		/**
		 * Handle com.adam.aslfms.notify.playstatechanged intents
		 */
		private void handleAslfms(Intent intent) throws JSONException
		{
			if (suppressed)
			{
				return;
			}

			String track = intent.getStringExtra("track");
			String artist = intent.getStringExtra("artist");
			String album = intent.getStringExtra("album");
			String packageName = intent.getStringExtra("app-package");

			// Broadcasts without a state extra, or with a state outside 0 to 3, are dropped; a
			// state extra of another type reads as -1 and is dropped too. The state only filters
			// here, and no play state is set on the info.
			if (intent.hasExtra("state"))
			{
				int state = intent.getIntExtra("state", -1);
				if (state == 0 || state == 1 || state == 2 || state == 3)
				{
					TrackInfoWithIds info = new TrackInfoWithIds(track, artist);
					info.setAlbum(album);
					info.setPackageName(packageName);

					// The hasExtra guard comes first because parseTrackId reads getExtras() with
					// no null check.
					if (intent.hasExtra("id"))
						parseTrackId(intent).applyTo(info);

					MetadataRouter.onMetadataChanged(info, null, System.currentTimeMillis(), false, true);
				}
			}
		}

		/**
		 * Handle com.spotify.music.metadatachanged intents from spotify.
		 *
		 */
		private void handleSpotifyMetadata(Intent intent, String packageName) throws JSONException
		{
			// The time is taken before ScrobbleManager.flush so the timestamp reflects when
			// handling began, not when the flush finished.
			long now = System.currentTimeMillis();

			ScrobbleManager.flush();

			String track = intent.getStringExtra("track");
			String artist = intent.getStringExtra("artist");
			String album = intent.getStringExtra("album");
			long position = intent.getLongExtra("position", 0);
			long duration = intent.getIntExtra("length", -1);
			String id = intent.getStringExtra("id");

			// putTitle takes artist, album, track in that order, unlike the TrackInfoWithIds
			// constructor, which takes track then artist.
			MediaQueryHelper.putTitle(artist, album, track);

            TrackInfoWithIds info = new TrackInfoWithIds(track, artist);
			info.setAlbum(album);
			info.setPackageName(packageName);
			info.setPosition(position);
			info.setMediaId(duration);
			info.setTrackId(id);

			MetadataRouter.onMetadataChanged(info, null, now, false, true);
		}

		/**
		 * Handle com.spotify.music.playbackstatechanged intents from spotify.
		 */
		private void handleSpotifyPlayback(Intent intent, String packageName) throws JSONException
		{
			long now = System.currentTimeMillis();

			ScrobbleManager.flush();

			String track = intent.getStringExtra("track");
			String artist = intent.getStringExtra("artist");
			String album = intent.getStringExtra("album");
			long position = intent.getLongExtra("position", 0);
			long duration = intent.getIntExtra("length", -1);
			int priority = intent.getBooleanExtra("playing", false) ? 5 : 1;
			String id = intent.getStringExtra("id");

			MediaQueryHelper.putTitle(artist, album, track);

			TrackInfoWithIds ti = new TrackInfoWithIds(track, artist);
			ti.setAlbum(album);
			ti.setPosition(position);
			ti.setMediaId(duration);
			ti.setPlayState(priority);
			ti.setTrackId(id);
			ti.setPackageName(packageName);

			// Unlike handleSpotifyMetadata, this routes through onPlayStateChanged and carries the
			// play state, 5 for playing and 1 otherwise.
			MetadataRouter.onPlayStateChanged(ti, now, false, true);
		}

		/**
		 * Handle com.valrezo.AnotherMusicPlayer intents
		 *
		 * @param intent
		 */
        private void handleAnotherMusicPlayer(Intent intent) throws JSONException
        {
            handlePlayerState(intent, "com.valrezo.AnotherMusicPlayer", "playing");
        }

		/**
		 * Handle com.valrezo.music intents
		 *
		 * @param intent
		 */
		private void handleJrtMusic(Intent intent) throws JSONException
		{
			handlePlayerState(intent, "com.valrezo.music", "playing");
		}

		/**
		 * Shared by most player branches. hasPlaying names the boolean extra that carries the play
		 * state, so a player using another key, such as isPlaying for Rdio, reuses the same code.
		 * Position and duration stay 0 when their extras are absent.
		 */
		private void handlePlayerState(Intent intent, String packageName, String hasPlaying) throws JSONException
		{
			if (suppressed)
			{
				return;
			}

			String track = intent.getStringExtra("track");
			String artist = intent.getStringExtra("artist");
			String album = intent.getStringExtra("album");

			long position = 0;
            if (intent.hasExtra("position"))
            {
                position = intent.getLongExtra("position", 0);
            }
			long duration = 0;
			if (intent.hasExtra("duration"))
			{
				duration = intent.getLongExtra("duration", 0);
				// For example, a gonemad.gmmp duration of 215 becomes 215000.
				if ("gonemad.gmmp".equals(packageName))
				{
					duration *= 1000; // broadcasted in seconds
				}
			}
			// 9 when the intent carries no play state
			int priority = intent.hasExtra(hasPlaying) ? (intent.getBooleanExtra(hasPlaying, false) ? 5 : 1) : 9;

			// The play state set below is 5 when the hasPlaying extra is true and 1 when it is
			// false.
			TrackInfoWithIds ti = new TrackInfoWithIds(track, artist);
			ti.setAlbum(album);
			ti.setPackageName(packageName);
			ti.setPlayState(priority);
			ti.setPosition(position);
			ti.setMediaId(duration);

			if (intent.hasExtra("id"))
				parseTrackId(intent).applyTo(ti);
			MetadataRouter.onMetadataChanged(ti, null, System.currentTimeMillis(), false, true);
		}

		/**
		 * Used for gonemad.gmmp broadcasts without a playing extra. Only track, artist, album,
		 * package and an optional id are set, and the time of handling is passed as the timestamp.
		 */
		private void handleWithoutPosition(Intent intent, String packageName) throws JSONException
		{
			if (suppressed)
			{
				return;
			}

			long pos = System.currentTimeMillis();
			String track = intent.getStringExtra("track");
			String artist = intent.getStringExtra("artist");
			String album = intent.getStringExtra("album");

			TrackInfoWithIds ti = new TrackInfoWithIds(track, artist);
			ti.setPackageName(packageName);
			ti.setAlbum(album);

			if (intent.hasExtra("id"))
				parseTrackId(intent).applyTo(ti);

			MetadataRouter.onMetadataChanged(ti, null, pos, false, true);
		}

	}

	/**
	 * Rebuilds the track from the privTrack JSON using only its title and artist, merges in the
	 * result of ArtworkHashing.lookup, raises the score, then marks the track with state 5 and
	 * announces it as now playing. An absent or empty extra does nothing, and malformed JSON is
	 * logged.
	 */
	private void forwardPrivTrack(Intent intent)
	{
		String json = intent.getStringExtra("privTrack");
		if (json != null && json.length() > 0)
		{
			try
			{
				TrackInfoWithIds _oldTi = new TrackInfoWithIds(json);

				TrackInfoWithIds oldTi = new TrackInfoWithIds(_oldTi.getTitle(), _oldTi.getArtist());
				TrackInfoWithIds ti = ArtworkHashing.lookup(oldTi, true);
				oldTi = TrackInfoWithIds.merge(ti, oldTi);
				// The score rises by 20 and wraps to 0 past 100: 70 becomes 90, 80 becomes exactly
				// 100 and is kept, and 85 becomes 105 and so 0.
				int putward = oldTi.getScore() + 20;
				oldTi.setScore(putward > 100 ? 0 : putward);

				MediaQueryHelper.updateTrackState(oldTi, 5);
				MetadataRouter.dispatchNowPlaying(oldTi);

			}
			catch (JSONException ex)
			{
				Logger.logException(ex);
			}
		}
	}

	/**
	 * Parse the "id" extra of a metadata intent
	 *
	 */
	protected static TrackScrobbler parseTrackId(Intent intent)
	{
		// Long and Integer ids become numeric scrobblers and a Uri id becomes a Uri-based one; a
		// null id or any other type, such as a String, leaves the empty result. Callers check
		// hasExtra for id before calling.
		TrackScrobbler result = TrackScrobbler.empty();

		Object o = intent.getExtras().get("id");

		Uri url = null;

		if (o != null)
		{
			if (o instanceof Long)
			{
				long longTrackId = (Long)o;
				result = new TrackScrobbler(longTrackId, false);
			}
			else if (o instanceof Integer)
			{
				int intTrackId = (Integer)o;
				result = new TrackScrobbler(intTrackId, false);
			}
			else if (o instanceof Uri)
			{
				url = (Uri)o;
				result = new TrackScrobbler(url);
			}
		}
		return result;
	}
}
