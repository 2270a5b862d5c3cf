/*
 * Supplies an IntentCallback on demand; fetching it may throw RemoteException.
 */
package app.velvetec;

import android.os.RemoteException;

public interface ConnectionProvider
{
	public IntentCallback getConnection() throws RemoteException;
}
