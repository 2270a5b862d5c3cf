/*
 * Serves cross-app requests through query() alone; insert, update, delete and getType do nothing.
 * query accepts only off-main-thread calls whose projection starts with "_musicData" or
 * "_musicData2", and it checks the calling package. It then hands the work to queryWithWait, which
 * runs handleRequest on a background thread and polls for the result. handleRequest reads a
 * command from selectionArgs[0]: 0 forwards one track's status to TrackStatusUpdater, and 1 merges
 * play statistics through buildMusicCursor.
 */
package com.valrezo.iSyncr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.valrezo.MusicTracker.ArtworkHashing;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ThreadRunner;

import app.library.SyncStorage;

import app.mediastore.PlaylistAppGuard;
import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import app.velvetec.DeviceCapabilities;
import app.velvetec.LogCategories;
import app.velvetec.PlayerPackages;

import app.settings.SongDatabase2;
import app.settings.SyncSettings;

import java.util.ArrayList;

import org.json.JSONException;

import json.JsonArrayWrapper;
import json.JsonObjectWrapper;

import jsonparser.JsonParseException;

public class MusicDataProvider extends ContentProvider {

	public MusicDataProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// queryWithWait blocks while it polls, so calls from the main thread are refused with an
		// exception.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new NetworkOnMainThreadException();
		}
		// onCreate does no setup, so the application context is captured on the first query.
		if (ISyncrApp.appContext == null) {
			ISyncrApp.appContext = getContext().getApplicationContext();
		}

		if ((projection != null) && (projection.length > 0) &&
				("_musicData".equals(projection[0]) || "_musicData2".equals(projection[0]))) {
			if (DeviceCapabilities.isAvailable()) {
				String foreignPackageName = getCallingPackage();
				// A null calling package is treated as the fixed package name and still goes
				// through the permission check.
				if (foreignPackageName == null) {
					foreignPackageName = "iTunes.Sync.Android";
				}
				try {
					PlaylistAppGuard.checkPackageAllowed(ISyncrApp.appContext, foreignPackageName);
					// With the Rocket setting on, only the package returned by
					// getAnotherPlayerPackage is served and every other caller gets null. Any
					// exception from the check or the request also yields null.
					if (SyncSettings.isRocketEnabled()) {
						if (PlayerPackages.getAnotherPlayerPackage().equals(foreignPackageName)) {
							return queryWithWait(foreignPackageName, selectionArgs);
						} else {
							return null;
						}
					}
					return queryWithWait(foreignPackageName, selectionArgs);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns whatever cursor handleRequest stored, or null if it failed or had not finished
	 * within about 10 seconds of statusSink's creation. ActivityResults.waitFor(20, sink) runs
	 * between checks. The one-element arrays let the lambda hand results back.
	 */
	private Cursor queryWithWait(final String PN, final String[] selectionArgs) {
		final String packageName = PN;

		// true once the background request has completed
		final boolean[] foundResult = {false};
		final Cursor[] outputCursor = {null};

		ThreadRunner.runInBackground(() -> MusicDataProvider.this.handleRequest(selectionArgs, packageName, outputCursor, foundResult));

		// wait for the background request, giving up after a time limit
		LogSink sink = new LogSink();
		LogSink statusSink = new LogSink();
		while (!foundResult[0]) {
			long elapsed = statusSink.elapsedSeconds();
			if (elapsed < 10) {
				ActivityResults.waitFor(20, sink);
			} else {
				break;
			}
		}

		return outputCursor[0];
	}

	/**
	 * selectionArgs holds the command in [0], a JSON string in [1], an integer in [2] and, for
	 * command 0, a package name in [3]. The integer in [2] is the status for command 0 and the
	 * mode for command 1. Any throwable is logged, and foundResult is still set so the waiting
	 * thread returns at once with a null cursor. An unknown command also ends with null.
	 */
	private void handleRequest(final String[] selectionArgs, String pckName, Cursor[] outputCursor, boolean[] foundResult) {
		String packageName = pckName;
		try {
			int commandType = Integer.parseInt(selectionArgs[0]);
			if (commandType == 0) {
				// For these two caller packages, the track is credited to the package named in
				// selectionArgs[3] rather than the caller.
				if ("net.songlytics".equals(packageName)) {
					packageName = selectionArgs[3];
				} else if ("spotify.music.playlist.maker".equals(packageName)) {
					packageName = selectionArgs[3];
				}
				JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(selectionArgs[1]);
				int status = Integer.parseInt(selectionArgs[2]);

				TrackInfoWithIds trackInfo = new TrackInfoWithIds(jsonObjectWrapper.getObject("track"));
				if (trackInfo.getSearchQuery() == null) {
					trackInfo.setSearchQuery(packageName);
				}
				updateTrackStatus(packageName, ArtworkHashing.normalize(trackInfo, false), status);
				// An empty cursor with no columns marks success, as distinct from the null
				// returned on failure.
				outputCursor[0] = new MatrixCursor(new String[]{});
				foundResult[0] = true;
				return;
			} else if (commandType == 1) {
				outputCursor[0] = buildMusicCursor(new JsonObjectWrapper(selectionArgs[1]), Integer.parseInt(selectionArgs[2]));
				foundResult[0] = true;
				return;
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
		foundResult[0] = true;
	}

	/**
	 * Returns null when the JSON has no "songs" array or when no song reaches the output list.
	 * Otherwise it returns one row whose "_musicData" column holds the output list as a JSON
	 * array.
	 */
	private Cursor buildMusicCursor(JsonObjectWrapper selectionArgsJson, int cmd) throws JsonParseException, JSONException {

		Cursor mc = null;
		JsonArrayWrapper songs;
		if (selectionArgsJson.has("songs")) {
			songs = selectionArgsJson.getArray("songs");
		} else {
			return mc;
		}
		JsonArrayWrapper outputList = new JsonArrayWrapper(songs.length());
		try (SongDatabase2 db = new SongDatabase2()) {
			ArrayList<ContentValues> listToInsert = new ArrayList<>();
			for (int x = 0; x < songs.length(); x++) {
				TrackInfo songPlayer = new TrackInfo(songs.getObject(x).toString());
				// Songs without a file name are skipped, because the path is the lookup key.
				if (songPlayer.getFileName() == null || !(songPlayer.getFileName().length() > 0)) {
					continue;
				}
				TrackInfo onSongPls = db.loadSongByPath(songPlayer.getFileName());
				if (onSongPls != null) {
					// For a song already stored, only mode 3 acts. If the stored track number,
					// written as the play count, is higher, the stored record is returned.
					// Otherwise the sent counts are queued for writing and the sent record is
					// returned.
					if (cmd == 3) {
						int savedGood = onSongPls.getTrackNumber();
						int sentGood = songPlayer.getTrackNumber();
						if (savedGood > sentGood) {
							outputList.add(onSongPls);
						} else {
							ContentValues cv = new ContentValues();
							cv.put("_path", songPlayer.getFileName());
							cv.put("_name", onSongPls.getTitle());
							cv.put("_artist", onSongPls.getArtist());
							cv.put("_album", onSongPls.getAlbum());
							// Integer division by 20: a provider id of 100 gives 5 and 59 gives 2.
							int rating = songPlayer.getProviderId() / 20;
							cv.put("_rating", rating);
							cv.put("_playcount", songPlayer.getTrackNumber());
							cv.put("_skipcount", songPlayer.getPopularity());
							cv.put("_playedDate", SyncStorage.toEpochSeconds(songPlayer.getLastPlayed()));
							cv.put("_skippedDate", SyncStorage.toEpochSeconds(songPlayer.getDuration()));
							listToInsert.add(cv);
							outputList.add(songPlayer);
						}
					}
				} else {
					ContentValues cv = new ContentValues();
					cv.put("_path", songPlayer.getFileName());
					cv.put("_name", songPlayer.getTitle());
					cv.put("_artist", songPlayer.getArtist());
					cv.put("_album", songPlayer.getAlbum());
					int rating = songPlayer.getProviderId() / 20;
					cv.put("_rating", rating);
					cv.put("_playcount", songPlayer.getTrackNumber());
					cv.put("_skipcount", songPlayer.getPopularity());
					cv.put("_playedDate", SyncStorage.toEpochSeconds(songPlayer.getLastPlayed()));
					cv.put("_skippedDate", SyncStorage.toEpochSeconds(songPlayer.getDuration()));
					listToInsert.add(cv);
					outputList.add(songPlayer);
				}
			}
			// All rows are inserted once, after the loop, and the database is closed by the
			// try-with-resources block.
			db.insertSongs(ISyncrApp.appContext, listToInsert);
		}


		if (outputList.length() > 0) {
			String[] values = {outputList.toJsonString()};
			MatrixCursor cursor = new MatrixCursor(new String[]{"_musicData"});
			cursor.addRow(values);
			mc = cursor;
		}
		return mc;
	}

	private void updateTrackStatus(String packageName, TrackInfoWithIds trackInfo, int status) {

		// Logging is wrapped so that a failure there does not stop the update from being
		// submitted.
		try {
			LogCategories.logPlayCounts("Updating track status for " + trackInfo.getFileName() + " with status " + status);
		} catch (Exception e) {
			Logger.error(e);
		}
		TrackStatusUpdater.submitTrackUpdate(packageName, trackInfo, status);
	}
}
