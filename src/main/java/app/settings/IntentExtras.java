/*
 * Reads track details from an Intent's extras, replacing missing values with defaults.
 */
package app.settings;

import android.content.Intent;

public class IntentExtras
{
	/**
	 * An empty or absent extra becomes "Unknown"; any other value is returned as it is.
	 */
	public static String getAlbum(Intent i)
	{
		String album = i.getStringExtra("album");
		if(album == null || album.length() == 0)
			return "Unknown";
		return album;
	}

	/**
	 * Same rule as getAlbum. The Intent must be non-null, since it is used without a check.
	 */
	public static String getArtist(Intent i)
	{
		String artist = i.getStringExtra("artist");
		if(artist == null || artist.length() == 0)
			return "Unknown";
		return artist;
	}

	public static String getPath(Intent i)
	{
		if(i != null)
		{
			// A null Intent yields an empty string, but a non-null Intent without a path extra
			// yields null.
			return i.getStringExtra("path");
		}
		return "";
	}

	public static long getId(Intent i)
	{
		if(i != null)
		{
			return i.getLongExtra("id", 0);
		}
		else
			return 0;
	}

	public static String getTitle(Intent i)
	{
		String title = i.getStringExtra("title");
		if(title == null || title.length() == 0)
			return "Unknown";
		return title;
	}
}
