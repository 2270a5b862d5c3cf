/*
 * Pairs a SyncFile with an action and a storage location; toString needs item set.
 */
package app.library;

public class SyncTask {
	public SyncFile item = null;
	public SyncAction action = SyncAction.Add;
	public StorageLocation location = StorageLocation.Default;

	@Override
	public String toString() {
		return item.name;
	}
}
