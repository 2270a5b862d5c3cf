/*
 * Names where synced data is stored; Default gets no storage label in SyncNotifier2 messages.
 */
package app.library;

public enum StorageLocation {
	Default, Internal, SDCard
}
