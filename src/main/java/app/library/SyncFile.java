/*
 * Identifies a synced item by name and PlaylistKind, plus a numeric id where -1 means none. Items
 * sort by name, then by kind. They convert to and from JSON and Android Parcels, with the kind
 * stored as its ordinal.
 */
package app.library;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import json.JsonObjectWrapper;

public class SyncFile implements Comparable<SyncFile>, Parcelable {
	public String name;
	public PlaylistKind type;
	private int id;

	public SyncFile(String n, PlaylistKind k, int index) {
		super();
		name = n;
		type = k;
		id = -1;
	}

	public SyncFile(String n) {
		super();
		name = n;
		type = PlaylistKind.Unknown;
		id = -1;
	}

	public SyncFile(JsonObjectWrapper jo) throws JSONException {
		super();
		name = jo.getString("Name");
		id = -1;
		// Type holds a PlaylistKind ordinal, and a value outside the enum throws; any ID in the
		// JSON is not read, so id stays -1.
		type = PlaylistKind.values()[jo.getInt("Type")];
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; this is the only path that gives
	 * id a value other than -1.
	 */
	private SyncFile(Parcel in) {
		name = in.readString();
		type = PlaylistKind.values()[in.readInt()];
		id = in.readInt();
	}

	/**
	 * Example: equal names with kinds of ordinal 2 and 0 give 2; the id plays no part in ordering.
	 */
	public int compareTo(SyncFile x) {
		if (name.compareTo(x.name) != 0) {
			return name.compareTo(x.name);
		} else {
			return type.ordinal() - x.type.ordinal();
		}
	}

	public JsonObjectWrapper toJson() throws JSONException {
		JsonObjectWrapper jo = new JsonObjectWrapper();
		jo.put("Name", name);
		jo.put("Type", type.ordinal());
		jo.put("ID", id);
		return jo;
	}

	public String toJsonString() throws JSONException {
		return toJson().toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof SyncFile) {
			SyncFile r = (SyncFile) o;
			// If either id is missing, the names must match, and the kinds must match or one kind
			// must be Unknown. If both ids are set, equal names also need equal kind and id, while
			// different names count as equal when the ids match.
			boolean noID = (r.id == -1 || id == -1);
			if (name.equals(r.name)) {
				if (noID) {
					if (type == PlaylistKind.Unknown
							|| r.type == PlaylistKind.Unknown || type == r.type) {
						return true;
					}
				} else {
					if (type.ordinal() == r.type.ordinal() && id == r.id) {
						return true;
					}
				}
			} else {
				if (noID) {
					return false;
				} else {
					if (id == r.id) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(type.ordinal());
		dest.writeInt(id);
	}

	public static final Parcelable.Creator<SyncFile> CREATOR = new Parcelable.Creator<SyncFile>() {
		public SyncFile createFromParcel(Parcel in) {
			return new SyncFile(in);
		}

		public SyncFile[] newArray(int size) {
			return new SyncFile[size];
		}
	};
}
