/*
 * Turns sync events from a service into system notifications through SyncNotifier and into
 * Runnables posted on ResourceStrings.handler that call one registered listener. The listener is
 * held as a plain Object, and each Runnable casts it to the interface it needs only when it runs.
 * So an event reaches whichever listener is set at delivery time, and a listener of the wrong type
 * gets the error logged or ignored. Updates sent through postTracked are remembered so repost can
 * deliver the latest one again. notifyStatusChange also stores a dated status line in
 * SyncSettings.
 */
package app.library;

import android.content.Context;

import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import listener.ItemMapListener;
import listener.ProgressListener;
import listener.ServiceStateListener;
import app.sync.SyncError;
import listener.SyncStatusListener;
import listener.TrackListListener;
import listener.TrackListResult;
import app.settings.ErrorLogger;
import app.settings.StringResIds;
import app.settings.SyncSettings;

public class SyncNotifier2 {

	/**
	 * Volatile because it is set by callers here and read later inside posted Runnables, possibly
	 * on another thread.
	 */
	private static volatile Object listener;
	/**
	 * Read only by notifySongListProgress, which does nothing until configure sets this to true.
	 */
	private static boolean enabled = false;
	/**
	 * sendMode and sendLevel are passed unchanged to the song-list notification and to the
	 * listener call.
	 */
	private static int sendMode = 1;
	private static int sendLevel = 1;
	/**
	 * Most recent Runnable given to postTracked; it is stored before posting, so it is kept even
	 * when that post fails.
	 */
	private static Runnable lastTask;

	public synchronized static void notifyMap(HashMap<Integer, SyncTask> taskMap) {
		post(new MapNotifier(taskMap));
	}

	public synchronized static void notifyScanStarted(ISyncrWiFiService context, HostInfo hi) {
		notifyAndLog(context, hi, ResourceStrings.get(StringResIds.scan_started));
	}

	public synchronized static void notifyScanEnded(ISyncrWiFiService context, HostInfo hi) {
		notifyAndLog(context, hi, ResourceStrings.get(StringResIds.scan_ended));
	}

	/**
	 * Default location sends nothing at all.
	 */
	public synchronized static void notifyStorageStatus(ISyncrWiFiService context, HostInfo hi, StorageLocation storageLocation) {
		if (storageLocation == StorageLocation.Internal)
			notifyAndLog(context, hi, ResourceStrings.get(StringResIds.internal_storage));
		else if (storageLocation == StorageLocation.SDCard)
			notifyAndLog(context, hi, ResourceStrings.get(StringResIds.sd_card_storage));
	}

	public synchronized static void notifyStopped(ISyncrWiFiService context, HostInfo hi) {
		notifyAndLog(context, hi, ResourceStrings.get(StringResIds.stopped));
	}

	/**
	 * When enabled, updates the notification and the listener with current of total for the given
	 * file.
	 */
	public synchronized static void notifySongListProgress(ISyncrWiFiService context, HostInfo hi, SyncFile name, int current, int total) {
		if (enabled) {
			String msg = ResourceStrings.get(StringResIds.scan_started);
			SyncNotifier.updateProgress(context, hi, msg, name, current, total, sendMode, sendLevel);
			postTracked(new SongListNotifier(msg, name, current, total, sendMode, sendLevel));
		}
	}

	public synchronized static void notifyItem(ConnectionState cs) {
		post(new ItemNotifier(cs));
	}

	public synchronized static void notifyVerifying(ISyncrWiFiService context, HostInfo hi) {
		notifyAndLog(context, hi, ResourceStrings.get(StringResIds.verifying));
	}

	/**
	 * The inputs are parallel: entry i pairs items[i] with perspectives[i] and with status[i] as
	 * an ItemStatus ordinal, keyed by i. A shorter perspectives list or status array, or an
	 * ordinal past ItemStatus, throws before anything is posted.
	 */
	public synchronized static void notifyItemList(List<String> items, List<String> perspectives, int[] status) {
		final TrackListResult result = new TrackListResult();
		HashMap<Integer, SyncError> errors = new HashMap<Integer, SyncError>();
		int i = 0;
		for (String item : items) {
			SyncError si = new SyncError(item, perspectives.get(i), ItemStatus.values()[status[i]]);
			errors.put(i, si);
			i++;
		}
		result.tracks = errors;
		post(new Runnable() {
			public void run() {
				try {
					// The instanceof test makes a listener of another type skip this event
					// silently.
					if (listener instanceof TrackListListener) {
						TrackListListener synCall = (TrackListListener) listener;
						if (synCall != null) {
							synCall.onTrackList(result);
						}
					}
				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * A Default location leaves storageName empty in both the notification and the listener call.
	 */
	public synchronized static void notifyFolderCreated(ISyncrWiFiService context, HostInfo hi, StorageLocation sl, int code, String folderName, int current, int total) {
		String storageName = "";
		if (sl == StorageLocation.Internal)
			storageName = ResourceStrings.get(StringResIds.internal_location);
		else if (sl == StorageLocation.SDCard)
			storageName = ResourceStrings.get(StringResIds.sd_card_location);
		SyncNotifier.showTransferProgress(context, hi, storageName, folderName, current, total);
		postTracked(new ScanNotifier(code, storageName, folderName, current, total));
	}

	public synchronized static void notifyDeleting(ISyncrWiFiService context, HostInfo si) {
		notifyAndLog(context, si, ResourceStrings.get(StringResIds.deleting));
	}

	public synchronized static void notifyCleared(ISyncrWiFiService context, HostInfo si, StorageLocation sl) {
		if (sl == StorageLocation.Internal)
			notifyAndLog(context, si, ResourceStrings.get(StringResIds.internal_location));
		else if (sl == StorageLocation.SDCard)
			notifyAndLog(context, si, ResourceStrings.get(StringResIds.sd_card_location));
	}

	public synchronized static void notifyConflict(ISyncrWiFiService context, HostInfo si) {
		notifyAndLog(context, si, ResourceStrings.get(StringResIds.conflict));
	}

	public synchronized static void notifyRenamed(ISyncrWiFiService context, HostInfo si) {
		notifyAndLog(context, si, ResourceStrings.get(StringResIds.renamed));
	}

	public synchronized static void notifyMoved(ISyncrWiFiService context, HostInfo si) {
		notifyAndLog(context, si, ResourceStrings.get(StringResIds.moved));
	}

	public synchronized static void setListener(Object value) {
		listener = value;
	}
	
	public synchronized static void notifyUserItem(HostInfo hi) {
		post(new ItemStatusNotifier(hi));
	}
	
	static Object getListener() {
		return listener;
	}

	/**
	 * A NullPointerException, as when the handler is null, is swallowed and the event dropped.
	 * Events posted here are untracked, so repost never resends map, item, host or error events.
	 */
	protected static void post(Runnable r) {
			try {
				ResourceStrings.handler.post(r);
			} catch (NullPointerException ne) {
			}
	}
	
	/**
	 * Records r first so repost can hand the same Runnable to the handler again.
	 */
	protected static void postTracked(Runnable r) {
		try {
			lastTask = r;
			ResourceStrings.handler.post(r);
		} catch (NullPointerException ne) {
		}
	}

	/**
	 * The system notification needs host info, so a null si skips it, but the listener message is
	 * posted either way.
	 */
	private static void notifyAndLog(ISyncrWiFiService context, HostInfo si, String status) {
		try {
			if (si != null)
				SyncNotifier.showMessage(context, status, si);
			postTracked(new MessageNotifier(status));
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	protected static void postError(String message, int code, boolean log) {
		post(new LogNotifier(message, code, log));
	}

	public static void clearListener() {
		listener = null;
	}

	public static void configure(boolean enabled, int sendMode, int sendLevel) {
		SyncNotifier2.enabled = enabled;
		SyncNotifier2.sendMode = sendMode;
		SyncNotifier2.sendLevel = sendLevel;
	}

	// Sync finished
	public synchronized static void notifySyncFinished(ISyncrWiFiService context) {
		SyncNotifier.showStartupNotice(context);
		postTracked(new FinishedNotifier());
	}

	/**
	 * Posts the identical Runnable object, so the listener gets the values captured when it was
	 * first built.
	 */
	public synchronized static void repost() {
		try {
			if (lastTask != null)
				ResourceStrings.handler.post(lastTask);
		} catch (NullPointerException ne) {
		}
	}

	public synchronized static void notifyItems(List<HostInfo> values) {
			post(new ItemListNotifier(values));
	}

	public synchronized static void notifyEmpty() {
		postError("", 49, true);
	}

    public static void notifyMessage(ISyncrWiFiService context, HostInfo h) {
        notifyAndLog(context, h, ResourceStrings.get(StringResIds.status_message));
    }

	/**
	 * Maps ex.category to a status word and, for most categories, a listener event, then stores
	 * that word with the current date and time. Example: category 3 stores the cancelled text and
	 * posts code 1 with log false, while category 4 stores the none text and posts nothing.
	 * Unlisted categories leave the word empty, so the stored line starts with a space.
	 */
	public synchronized static void notifyStatusChange(Context app, ProtocolException ex) {
		String category = "";
		switch (ex.category) {
			case -1:
			case 1:
			case 2:
			case 7:
			case 10:
				category = ResourceStrings.get(StringResIds.sync_error);
				notifyFinished(ex);
				break;
			case 3:
			case 5:
				category = ResourceStrings.get(StringResIds.cancelled);
				notifyCancelled();
				break;
			case 4:
				category = ResourceStrings.get(StringResIds.status_none);
				break;
			case 6:
				category = ResourceStrings.get(StringResIds.failed);
				notifyFailure(ex.message);
				break;
			case 8:
				category = ResourceStrings.get(StringResIds.interrupted);
				// 47 = stop requested, 48 = pause requested
				if (ex.errorCode == 47) {
					notifyStopRequested();
				} else if (ex.errorCode == 48) {
					notifyPaused();
				}
				break;
			case 9:
				category = ResourceStrings.get(StringResIds.warning);
				notifyWarning(ex.message);
				break;
			case 11:
				category = ResourceStrings.get(StringResIds.sync_error);
				notifyError(ex.message);
				break;
		}
		// DateFormat.getDateTimeInstance uses the default locale and default style.
		SyncSettings.setSyncStatus(app, category + " " + java.text.DateFormat.getDateTimeInstance().format(new Date()));
	}

	/**
	 * Sends the exception's display text as code 0 with logging on.
	 */
	private synchronized static void notifyFinished(ProtocolException ex) {
		postError(ex.toDisplayString(), 0, true);
	}

	public synchronized static void notifyRenamedFile(ISyncrWiFiService context, HostInfo hi, StorageLocation sl, String name, int c, int t) {
		String storageName = "";
		if (sl == StorageLocation.Internal)
			storageName = ResourceStrings.get(StringResIds.internal_storage);
		else if (sl == StorageLocation.SDCard)
			storageName = ResourceStrings.get(StringResIds.sd_card_storage);
		SyncNotifier.showProgress(context, hi, storageName, name, c, t);
		postTracked(new ErrorNotifier(storageName, name, c, t));
	}

	public synchronized static void notifyCopyDone(ISyncrWiFiService context, HostInfo si) {
		notifyAndLog(context, si, ResourceStrings.get(StringResIds.copy_done));
	}

	/**
	 * Only mode 0 updates the system notification. Every mode reaches the listener, which gets an
	 * empty subtitle; name only appears in the notification.
	 */
	public synchronized static void notifyProgress(ISyncrWiFiService context, HostInfo hi, int mode, String status, String name, long c, long t,
												   int current, int total) {
		if (mode == 0)
			SyncNotifier.showDataProgress(context, hi, status, name, c, t, current, total);
		postTracked(new ProgressNotifier(mode, status, "", c, t, current, total));
	}

	/**
	 * Appends the stack trace text to the title and posts it as code 0 with logging on.
	 */
	public synchronized static void notifyException(String title, Exception ex) {
		String details = title + " with information: " + ProtocolException.stackTraceToString(ex);
		postError(details, 0, true);
	}

	/**
	 * These helpers pass fixed codes to ServiceStateListener.onError, and their last argument
	 * becomes its log flag.
	 */
	public synchronized static void notifyCancelled() {
		postError("", 1, false);
	}

	public synchronized static void notifyWarning(String warning) {
		postError(warning, 63, false);
	}

	public synchronized static void notifyFailure(String error) {
		postError(error, 64, false);
	}

	public synchronized static void notifyError(String error) {
		postError(error, 71, true);
	}

	public synchronized static void notifyStopRequested() {
		postError("", 47, true);
	}

	public synchronized static void notifyPaused() {
		postError("", 48, true);
	}

	public synchronized static void notifyResumed(ISyncrWiFiService context, HostInfo si) {
		notifyAndLog(context, si, ResourceStrings.get(StringResIds.resumed));
	}

	/**
	 * Carries one progress snapshot to ProgressListener.onProgress; its values are fixed when the
	 * Runnable is built.
	 */
	static class ProgressNotifier implements Runnable {
		private int state;
		String title;
		String subtitle;
		long done, total;
		int current, count;

		ProgressNotifier(int s, String t, String st, long c, long to, int i, int count) {
			super();
			state = s;
			title = t;
			subtitle = st;
			done = c;
			total = to;
			current = i;
			this.count = count;
		}

		/**
		 * No listener means no delivery; a listener that is not a ProgressListener raises a
		 * ClassCastException, which is logged.
		 */
		public void run() {
			try {
				if (getListener() != null) {
					((ProgressListener) getListener()).onProgress(this.state, title, subtitle, done, total, current, count);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Delivers a location, file name and position to ProgressListener.onFileRenamed.
	 */
	static class ErrorNotifier implements Runnable {
		String location, file;
		int index, total;

		ErrorNotifier(String l, String f, int i, int to) {
			super();
			location = l;
			file = f;
			index = i;
			total = to;
		}

		public void run() {
			try {
				if (getListener() != null) {
					((ProgressListener) getListener()).onFileRenamed(location, file, index, total);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Delivers the code, storage label, folder name and position to
	 * ProgressListener.onFolderCreated.
	 */
	static class ScanNotifier implements Runnable {
		int code;
		String storageName, folderName;
		int current, total;

		ScanNotifier(int code, String l, String f, int i, int to) {
			super();
			this.code = code;
			storageName = l;
			folderName = f;
			current = i;
			total = to;
		}

		public void run() {
			try {
				if (getListener() != null) {
					((ProgressListener) getListener()).onFolderCreated(code, storageName, folderName, current, total);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Delivers the message, file, position, mode and level to ProgressListener.onFileCopied.
	 */
	static class SongListNotifier implements Runnable {
		String message;
		SyncFile file;
		int current, total, mode, level;
        long bytesDone = 0;
        long bytesTotal = 0;
        int itemsDone = 0;
        int itemsTotal = 0;

		SongListNotifier(String s, SyncFile f, int current, int total, int mode, int level) {
			super();
			this.message = s;
			this.file = f;
			this.current = current;
			this.total = total;
			this.mode = mode;
			this.level = level;
		}

		public void run() {
			try {
				if (getListener() != null) {
                    ((ProgressListener) getListener()).onFileCopied(this.message, file, current, total, mode, level);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Delivers a status text to onMessage with its flag always true.
	 */
	public static class MessageNotifier implements Runnable {
		String status;

		MessageNotifier(String s) {
			super();
			status = s;
		}

		public void run() {
			try {
				ProgressListener synCall = (ProgressListener) getListener();
				if (synCall != null) {
					synCall.onMessage(status, true);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	private static class MapNotifier implements Runnable {
		HashMap<Integer, SyncTask> map;

		MapNotifier(HashMap<Integer, SyncTask> m) {
			super();
			map = m;
		}

		public void run() {
			try {
				ItemMapListener itemCall = (ItemMapListener) getListener();
				if (itemCall != null) {
					itemCall.onItemMap(map);
				}
			} catch (ClassCastException ce) {
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Delivers the host list to SyncStatusListener.onHostsChanged.
	 */
	private static class ItemListNotifier implements Runnable {
		List<HostInfo> list;

		ItemListNotifier(List<HostInfo> l) {
			super();
			list = l;
		}

		public void run() {
			try {
				SyncStatusListener synCall = (SyncStatusListener) getListener();
				if (synCall != null) {
					synCall.onHostsChanged(list);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Calls onServiceStarted on a ProgressListener; notifySyncFinished is what posts it.
	 */
	private static class FinishedNotifier implements Runnable {
		FinishedNotifier() {
			super();
		}

		public void run() {
			try {
				ProgressListener synCall = (ProgressListener) getListener();
				if (synCall != null) {
					synCall.onServiceStarted();
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Delivers one HostInfo to SyncStatusListener.onHostInfo.
	 */
	private static class ItemStatusNotifier implements Runnable {
		HostInfo hostInfo;

		ItemStatusNotifier(HostInfo c) {
			super();
			hostInfo = c;
		}

		public void run() {
			try {
				SyncStatusListener synCall = (SyncStatusListener) getListener();
				if (synCall != null) {
					synCall.onHostInfo(hostInfo);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Delivers a ConnectionState to SyncStatusListener.onConnection.
	 */
	private static class ItemNotifier implements Runnable {
		ConnectionState connectionState;

		ItemNotifier(ConnectionState c) {
			super();
			connectionState = c;
		}

		public void run() {
			try {
				SyncStatusListener synCall = (SyncStatusListener) getListener();
				if (synCall != null) {
					synCall.onConnection(connectionState);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	/**
	 * Forwards message, code and log flag to ServiceStateListener.onError; a failure is reported
	 * to both loggers.
	 */
	private static class LogNotifier implements Runnable {
		String message;
		int code;
		boolean log;

		LogNotifier(String message, int code, boolean log) {
			super();
			this.message = message;
			this.code = code;
			this.log = log;
		}

		public void run() {
			try {
				ServiceStateListener progress = (ServiceStateListener) getListener();
				if (progress != null) {
					progress.onError(message, code, log);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
				Logger.logError(e);
			}
		}
	}
}
