/*
 * Describes one host: its version text, address, name, port, offered playlists and selected
 * primary playlist. Instances come from a colon-separated announcement string, from a JSON record
 * written by toRecord, or from a Parcel written by writeToParcel, where the playlists travel as
 * one comma-joined string. Identity is host plus name through getKey, and equals falls back to the
 * first playlist when that key is blank. getVersionCode strips the known prefixes from the version
 * text so that checkCompatibility and VersionChecks can compare numeric codes.
 */
package app.library;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrezo.tools.ResourceStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jsonparser.JsonParseException;
import json.JsonArrayWrapper;
import json.JsonObjectWrapper;
import app.settings.StringResIds;

public class HostInfo implements Parcelable, Serializable, Comparable<HostInfo> {
	
	/**
	 * Each prefix is lowercased once here and ends with a space, so it can be matched against
	 * lowercased input and removed whole by getVersionCode.
	 */
	public static final String WIFI_PREFIX = "iSyncrWiFi ".toLowerCase(Locale.US);
	public static final String MAC_WIFI_PREFIX = "iSyncr4MacWiFi ".toLowerCase(Locale.US);
	public static final String MUSIC_MAC_WIFI_PREFIX = "iSyncr4MusicMacWiFi ".toLowerCase(Locale.US);
	
	public static final Parcelable.Creator<HostInfo> CREATOR = new Parcelable.Creator<HostInfo>() {
		public HostInfo createFromParcel(Parcel p) {
			return new HostInfo(p);
		}

		public HostInfo[] newArray(int size) {
			return new HostInfo[size];
		}
	};
	
	private String host = "";
	private List<String> playlists = new ArrayList<String>();
	private int port = 0;
	private String name = "";
	private String primaryPlaylist = "";
	private String version = "";
	
	/**
	 * Expects exactly five fields: version, host, playlists, port and name. Any other count leaves
	 * every field at its default. A non-numeric port throws NumberFormatException out of the
	 * constructor.
	 */
	private void parseFields(String[] fields) {
		if (fields.length == 5) {
			version = fields[0].toLowerCase(Locale.US);
			host = fields[1];
			addPlaylists(fields[2]);
			port = Integer.parseInt(fields[3].trim());
			name = fields[4];
		}
	}
	
	/**
	 * Produces the comma-joined form that addPlaylists splits again on the reading side, so both
	 * must use the same separator. An empty list gives an empty string.
	 */
	private String joinPlaylists() {
		StringBuilder playlistString = new StringBuilder();

		if (playlists != null) {
			for (int i = 0; i < playlists.size(); ++i) {
				playlistString.append(playlists.get(i));
				if (i != playlists.size() - 1) {
					playlistString.append(",");
				}
			}
		}
		
		return playlistString.toString();
	}
	
	/**
	 * Appends to the existing list and skips empty pieces, so an empty string adds nothing and
	 * "a,,b" adds "a" and "b".
	 */
	private void addPlaylists(String input) {
		String[] newPlaylists = input.split(",");
		if (newPlaylists != null) {
			for (String playlist : newPlaylists)
				if (!playlist.equals("")) {
					playlists.add(playlist);
				}
		}
	}
		
	/**
	 * Reads the same keys that toRecord writes, and the array under "i" replaces the default empty
	 * playlist list.
	 */
	public static HostInfo fromRecord(JsonObjectWrapper record) throws JsonParseException {
		HostInfo info = new HostInfo();
		
		info.version = record.getString("v");
		info.host = record.getString("h");
		info.primaryPlaylist = record.getString("p");
		info.port = record.getInt("po");
		info.name = record.getString("l");
		
		List<String> playlists = new ArrayList<String>();
		JsonArrayWrapper items = record.getJsonArray("i");
		for (int i = 0; i < items.length(); ++i)
			playlists.add(items.getString(i));
		info.playlists = playlists;
		
		return info;
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Keys must match ignoring case. A non-blank key settles equality. When both keys are blank,
	 * for example two instances from the (p, s) constructor whose key is a single space, the first
	 * playlists are compared exactly instead, and this side's must be non-empty.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other != null && other instanceof HostInfo) {
			HostInfo hi = (HostInfo)other;
			if (getKey().equalsIgnoreCase(hi.getKey())) {
				if (getKey().trim().length() > 0) {
					result = true;
				} else if (playlists.size() > 0 && hi.playlists.size() > 0) {
					String one = playlists.get(0);
					if (one != null && one.length() > 0) {
						result = one.equals(hi.playlists.get(0));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Orders by host, then by name, both case-sensitive. A null argument compares as 0.
	 */
	public int compareTo(HostInfo another) {
		int result = 0;
		if (another != null) {
			result = host.compareTo(another.host);
			if (result == 0) {
				result = name.compareTo(another.name);
			}
		}
		return result;
	}
	
	/**
	 * Sums the hashes of the lowercased host and name, so case differences in either do not change
	 * the hash.
	 */
	@Override
	public int hashCode()
	{
		return (host.toLowerCase(Locale.US).hashCode() + name.toLowerCase(Locale.US).hashCode());
	}
	
	public String getKey() {
		return host + " " + name;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Returns a copy, so callers cannot alter this host's list.
	 */
	public List<String> getPlaylists() {
		return new ArrayList<String>(playlists);
	}
	
	public int getPort() {
		return port;
	}

	public String getPrimaryPlaylist() {
		return primaryPlaylist;
	}
	
	/**
	 * For example, version "isyncrwifi 5.1.0" becomes "5.1.0" before SyncStorage.parseVersionCode
	 * turns it into a comparable number.
	 */
	public int getVersionCode() {
		return SyncStorage.parseVersionCode(version.replace(WIFI_PREFIX, "").replace(MAC_WIFI_PREFIX, "").replace(MUSIC_MAC_WIFI_PREFIX, ""));
	}
	
	/**
	 * Unlike equals, this ignores host and name. It requires an exactly equal version text, the
	 * same playlists in the same order, and the same port. A null argument or any mismatch gives
	 * false.
	 */
	public boolean isSameHost(HostInfo hostInfo) {
		boolean result = false;
		if (hostInfo == null) {
			// nothing
		} else if (!hostInfo.version.equals(version)) {
			// nothing
		} else {
			List<String> playlists2 = hostInfo.getPlaylists();
			if (playlists2.size() != playlists.size()) {
				// nothing
			} else {
				boolean hasDif = false;
				for (int i = 0; i < playlists.size(); i++) {
					String pl1 = playlists2.get(i);
					String pl2 = playlists.get(i);
					if (!pl1.equals(pl2)) {
						hasDif = true;
						break;
					}
				}
				
				if (!hasDif) {
					if (hostInfo.port == port) {
						result = true;
					}
				}
			}
		}
		
		return result;
	}	

	/**
	 * Changes primaryPlaylist only when the name matches a listed playlist exactly; otherwise the
	 * previous value stays. A null name throws NullPointerException if the list is non-empty.
	 */
	public void selectPlaylist(String playlist) {
		for (String playlistName : playlists) {
			if (playlist.equals(playlistName)) {
				primaryPlaylist = playlist;
			}
		}
	}
	
	/**
	 * These short keys must stay in step with those fromRecord reads.
	 */
	public JsonObjectWrapper toRecord() {
		JsonObjectWrapper obj = new JsonObjectWrapper();
		
		obj.put("v", version);
		obj.put("h", host);
		obj.put("p", primaryPlaylist);
		obj.put("po", port);
		obj.put("l", name);
		
		JsonArrayWrapper items = new JsonArrayWrapper();
		for (String playlist : playlists) {
			items.add(playlist);
		}
		obj.put("i", items);
		
		return obj;
	}
	
	/**
	 * First rejects a host whose version code exceeds the code parsed from
	 * SyncStorage.getItunesVersion, then rejects one below 5.0.0. Each failure throws
	 * ProtocolException with a message from ResourceStrings.
	 */
	public void checkCompatibility(Context context) throws ProtocolException {
		String itunesVersion = SyncStorage.getItunesVersion(context);
		int appVersion = SyncStorage.parseVersionCode(itunesVersion);
		if (getVersionCode() > appVersion) {
			throw new ProtocolException(ResourceStrings.get(StringResIds.HOST_VERSION_NEWER), 47, 8);
		}
		
		if (!VersionChecks.isAtLeast500(this)) {
			throw new ProtocolException(ResourceStrings.get(StringResIds.HOST_VERSION_UNSUPPORTED), 48, 8);
		}
	}
	
	/**
	 * The write order must match the Parcel constructor: version, host, joined playlists, port,
	 * name.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(version);
		dest.writeString(host);
		dest.writeString(joinPlaylists());
		dest.writeInt(port);
		dest.writeString(name);
	}

	/**
	 * Accepts only text that starts with one of the three prefixes, ignoring case; anything else
	 * keeps the defaults of empty strings, no playlists and port 0. The original text is split, so
	 * host, playlists and name keep their case.
	 */
	public HostInfo(String hostInfo) {
		String lower = hostInfo.toLowerCase(Locale.US);
		if (lower.startsWith(WIFI_PREFIX) || lower.startsWith(MAC_WIFI_PREFIX) || lower.startsWith(MUSIC_MAC_WIFI_PREFIX)) {
			String[] fields = hostInfo.split(":");
			parseFields(fields);
		}
	}
	
	/**
	 * Sets only one playlist and the port, leaving host and name empty. Integer.valueOf throws
	 * NumberFormatException for non-numeric s.
	 */
	public HostInfo(String p, String s) {
		playlists.add(p);
		port = Integer.valueOf(s);
	}
	
	private HostInfo() {
	}

	private HostInfo(Parcel pc) {
		version = pc.readString();
		host = pc.readString();
		addPlaylists(pc.readString());
		port = pc.readInt();
		name = pc.readString();
	}
}
