/*
 * Carries four connection flags and an optional HostInfo across Android process boundaries as a
 * Parcelable; CREATOR rebuilds instances through the private Parcel constructor.
 */
package app.library;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionState implements Parcelable {
	public static final Parcelable.Creator<ConnectionState> CREATOR = new Parcelable.Creator<ConnectionState>() {
		public ConnectionState createFromParcel(Parcel p) {
			return new ConnectionState(p);
		}

		public ConnectionState[] newArray(int size) {
			return new ConnectionState[size];
		}
	};

	public HostInfo hostInfo = null;
	private boolean enabled = true;
	private boolean connected = false;
	private boolean syncing = false;
	private boolean cancelled = false;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Booleans go out as ints 1 or 0, and the Parcel constructor reads them back in this exact
		// order, so both sides must change together.
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(connected ? 1 : 0);
		dest.writeInt(syncing ? 1 : 0);
		dest.writeInt(cancelled ? 1 : 0);
		dest.writeParcelable(hostInfo, 0);
	}

	public ConnectionState() {
	}

	private ConnectionState(Parcel pc) {
		enabled = (pc.readInt() != 0);
		connected = (pc.readInt() != 0);
		syncing = (pc.readInt() != 0);
		cancelled = (pc.readInt() != 0);
		// HostInfo's class loader lets the nested Parcelable be found when reading.
		hostInfo = pc.readParcelable(HostInfo.class.getClassLoader());
	}
}
