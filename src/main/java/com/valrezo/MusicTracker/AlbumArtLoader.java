/*
 * Finds cover art for a track by querying the media store for songs whose title matches, scoring
 * each row on title and artist, and loading artwork for the best row. getAlbumArt searches the
 * external volume first and the phoneStorage volume only when nothing matched. loadAlbumArt then
 * tries the per-song artwork URI and falls back to the album artwork URI. Both loaders check only
 * that a descriptor opens and is valid, then have MediaQueryHelper decode a 300x300 sampled bitmap
 * from the URI.
 */
package com.valrezo.MusicTracker;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.util.Locale;

import org.json.JSONException;

import app.mediastore.MediaStoreUtils;
import app.mediastore.TrackInfoWithIds;
import com.valrezo.tools.Logger;

public class AlbumArtLoader {
	static final byte[] buffer = new byte[100000];

	/**
	 * Keeps the row with the highest matchScore; songId stays -1 when there is no cursor or no
	 * row. Because bestMatchScore starts at -1 and scores are never negative, the first row is
	 * always taken, and the strict comparison keeps the earliest row on ties.
	 */
	private static TrackMatch findBestMatch(Context context, boolean phoneSide, TrackInfoWithIds currentSong) throws JSONException {
		TrackMatch match = new TrackMatch();

		int bestMatchScore = -1;

		String currentTitle = currentSong.getTitleValue();

		String[] projection = new String[] {
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.DATA
		};

		Uri uri;

		if (phoneSide) {
			uri = MediaStore.Audio.Media.getContentUri("phoneStorage");
		} else {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		// sqlEscapeString quotes the title and doubles embedded single quotes so it is embedded as
		// a literal; no wildcards are added around it.
		String selection = MediaStore.Audio.Media.TITLE + " LIKE " + DatabaseUtils.sqlEscapeString(currentTitle);

		Cursor c = MediaStoreUtils.queryRowsWithArgs(uri, projection, selection, null, null);
		if (c != null) {
			try {
				// Sort out the best match only if there is at least 1 song
				if (c.moveToFirst()) {
					int titleCol = c.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
					int artistCol = c.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
					int albumCol = c.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM);
					int albumIdCol = c.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID);
					int durationCol = c.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);
					int songIdCol = c.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
					int dataCol = c.getColumnIndex(MediaStore.Audio.Media.DATA);

					do {
						String title = c.getString(titleCol);
						String artist = c.getString(artistCol);

						// Example: an identical title and an artist differing only in letter case
						// score 8 * 2 + 4 = 20.
						int score = matchScore(currentSong.getTitleValue(), currentSong.getArtist(), title, artist);
						if (score > bestMatchScore) {
							long songId = c.getLong(songIdCol);

							long albumId = c.getLong(albumIdCol);

							match.albumId = albumId;
							match.songId = songId;

							bestMatchScore = score;
						}
					} while (c.moveToNext());
				}
			} catch (JSONException e) {
				Logger.logException(e);
			} finally {
				c.close();
			}
		}
		return match;
	}

	/**
	 * Each compareStrings result is 0 to 8, so with the title doubled the total runs from 0 to 24.
	 */
	public static int matchScore(String songTitle, String songArtist, String title, String artist) {
		int score = 0;

		score += compareStrings(songTitle, title) * 2;
		score += compareStrings(songArtist, artist);
		return score;
	}

	/**
	 * Returns null when neither volume has a title match; a failure while loading the chosen
	 * artwork propagates.
	 */
	public static Bitmap getAlbumArt(Context context, TrackInfoWithIds currentSong) throws Exception
	{
		Bitmap bitmap = null;
		Thread.yield();

		TrackMatch match;
		match = findBestMatch(context, false, currentSong);

		if (match.songId == -1) {
			// If there is no match in external storage, try phone storage
			match = findBestMatch(context, true, currentSong);
		}
		if (match.songId != -1) {
			Thread.yield();

			bitmap = loadAlbumArt(context, match.songId, match.albumId);
		}
		return bitmap;
	}

	/**
	 * At least one id must be non-negative. Any exception from the per-song lookup, including a
	 * missing file, falls back to the album artwork built from albumId; a failure there
	 * propagates.
	 */
	private static Bitmap loadAlbumArt(Context context, long songId, long albumId) throws Exception {
		Bitmap bitmap = null;
		Thread.yield();
		if (albumId < 0 && songId < 0)
			throw new IllegalArgumentException("Must specify an album or a song id");

		try {
			bitmap = loadFromMediaId(context, songId);
		} catch (Exception e) {
			bitmap = loadFromUri(context, Uri.parse("content://media/external/audio/albumart"), albumId);
		}
		return bitmap;
	}

	/**
	 * Both arguments must be non-null, since toLowerCase runs before the length checks. With both
	 * non-empty, each direction of containment earns 2 points case-sensitively and 2
	 * case-insensitively: identical strings score 8, "Abc" against "abc" scores 4, and "The Band"
	 * against "Band" scores 4.
	 */
	public static int compareStrings(String songArtist, String itemArtist) 
	{
		int score = 0;

		String lowerSongArtist = songArtist.toLowerCase(Locale.US);
		String lowerItemArtist = itemArtist.toLowerCase(Locale.US);

		if ((itemArtist.length() != 0) && (songArtist.length()!=0)) {
			// Make sure the case matches as well.
			if (songArtist.contains(itemArtist)) {
				score += 2;
			}
			if (itemArtist.contains(songArtist)) {
				score += 2;
			}

			if (lowerSongArtist.contains(lowerItemArtist)) {
				score += 2;
			}
			if (lowerItemArtist.contains(lowerSongArtist)) {
				score += 2;
			}		
		} else {

			// Full credit if both are empty, partial credit if either is unknown
			if ((itemArtist.length() == 0) && (songArtist.length() == 0)) {
				return 8;
			}
			else if ((lowerItemArtist.contains("unknown")) || (lowerSongArtist.contains("unknown"))) {
				// Reached when exactly one side is empty; without "unknown" on either side in any
				// case, the method falls through and returns 0.
				return 2;
			}
		}
		return score;
	}

	/**
	 * The descriptor is opened only to test that artwork exists and is closed before decoding. A
	 * null or invalid descriptor throws a bare Exception, and openFileDescriptor throws when the
	 * provider has no file, which is what triggers the fallback in loadAlbumArt.
	 */
	private static Bitmap loadFromUri(Context context, Uri artworkUri,long albumId) throws Exception
	{
		Uri artworkUri0 = ContentUris.withAppendedId(artworkUri, albumId);

		// Synchronous call.
		Thread.yield();
		ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(artworkUri0, "r");
		if (fd != null) {
			FileDescriptor descriptor = fd.getFileDescriptor();
			boolean valid = descriptor != null && descriptor.valid();
			fd.close();
			if (valid) {
				return  MediaQueryHelper.decodeSampledBitmap(artworkUri0, 300, 300);
			} else {
				throw new Exception();
			}
		}
		else {
			throw new Exception();
		}
	}

	/**
	 * Same check-then-decode steps as loadFromUri, on the per-song artwork path built from the
	 * song id.
	 */
	private static Bitmap loadFromMediaId(Context context, long id) throws Exception {
		// Synchronous call.
		Thread.yield();
		String mediaUriString = "content://media/external/audio/media/" + id + "/albumart";
		Uri mediaartworkUri = Uri.parse(mediaUriString);
		ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(mediaartworkUri, "r");
		if (fd != null) {
			FileDescriptor descriptor = fd.getFileDescriptor();
			boolean valid = descriptor != null && descriptor.valid();
			fd.close();
			if (valid) {
				return  MediaQueryHelper.decodeSampledBitmap(mediaartworkUri, 300, 300);
			} else {
				throw new Exception();
			}
		}
		else
		{
			throw new Exception();
		}

	}


	/**
	 * songId of -1 marks that no row matched; albumId keeps Java's default of 0 until a match sets
	 * it.
	 */
	static class TrackMatch {
		long songId;
		long albumId;

		TrackMatch() {
			songId = -1;
		}
	}
}
