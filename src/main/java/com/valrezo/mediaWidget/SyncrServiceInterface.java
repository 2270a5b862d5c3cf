/*
 * Defines a Binder interface with two calls, one submitting and one fetching a rating for a title,
 * artist and album. Stub decodes incoming transactions and dispatches them to a subclass's
 * implementation. A remote caller must write the same descriptor string that Stub attaches and
 * checks.
 */
package com.valrezo.mediaWidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SyncrServiceInterface extends IInterface {

	void submitRating(String name, String artist, String album, int rating) throws RemoteException;
	int fetchRating(String name, String artist, String album) throws RemoteException;
	
	public static abstract class Stub extends Binder implements SyncrServiceInterface {
		public Stub() {
			this.attachInterface(this, "com.valrezo.mediaWidget.ISyncrServiceInterface");
		}

		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only user call codes have their interface token checked; system codes such as
			// INTERFACE_TRANSACTION skip the check.
			if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
				data.enforceInterface("com.valrezo.mediaWidget.ISyncrServiceInterface");
			}
			String _arg0;
			String _arg1;
			String _arg2;
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.valrezo.mediaWidget.ISyncrServiceInterface");
				return true;
			}
			// Arguments are read as title, artist, album, rating, so the caller must write them in
			// that order.
			case IBinder.FIRST_CALL_TRANSACTION: {
				_arg0 = data.readString();
				_arg1 = data.readString();
				_arg2 = data.readString();
				submitRating(_arg0, _arg1, _arg2, data.readInt());
				reply.writeNoException();
				return true;
			}
			// Reads the same three strings, then writes the no-exception marker before the int
			// result, which is the order a client must read them back in.
			case IBinder.FIRST_CALL_TRANSACTION + 1: {
				_arg0 = data.readString();
				_arg1 = data.readString();
				_arg2 = data.readString();
				int sync_status = fetchRating(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeInt(sync_status);
				return true;
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		

		
	}
}
