/*
 * Copies a package's music folders into this app's storage and removes the originals after a full
 * copy. Each intent is handled in turn. A "migrate" intent copies the public music folder to the
 * device root's Music folder, then the private one to the package root's files/Music, and sends
 * two broadcasts. If neither copy failed or was skipped for lack of space, it then starts a
 * "removeall" intent for the same package. copyRecursive walks the tree for both copies.
 */
package com.valrezo.iSyncr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.StorageDirs;
import com.valrezo.tools.DeviceStates.DeviceState;

import app.velvetec.DeviceCapabilities;

import app.settings.FileOps;
import app.settings.SyncManager;

import service.IntentServiceBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MigrationService extends IntentServiceBase {
	public MigrationService() {
		super("MigrationService", true);
	}

	// false while a request is being handled
	public static boolean migrating = true;

	@Override
	public IBinder handleBind(Intent intent) {
		return null;
	}

	@Override
	public boolean handleUnbind(Intent intent) {
		return false;
	}

	/**
	 * Builds an explicit intent for this service class inside packageName, so that package's
	 * service does the deletion; the package extra tells it which folders to remove.
	 */
	public static void sendRemoveAllIntent(Context ctx, String packageName) {
		final Intent xmit = new Intent("removeall");
		xmit.setComponent(new ComponentName(packageName, "com.valrezo.iSyncr.MigrationService"));
		xmit.putExtra("package", packageName);
		ctx.startService(xmit);
	}

	@Override
	protected void onStatus(String status) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The finally block below sets this back to true, so an exception in either action still
		// restores the flag.
		migrating = false;
		try {
			String action = intent.getAction();

			if ("migrate".equals(action)) {
				String packageName = intent.getStringExtra("package");

				DeviceState deviceState = SyncManager.getInstance();
				DeviceCapabilities.prepare();
				// Stays true when a source folder is missing or measures as empty. Only a failed
				// copy or too little space clears it, and that blocks the cleanup.
				boolean copied = true;

				// Do /Music first
				String srcProbePath = FileOps.getPublicMusicDir(packageName);
				File srcProbe = new File(srcProbePath);
				if (FileUtils.exists(srcProbe)) {
					long totalSize = StorageDirs.totalSize(FileUtils.pathOf(srcProbe));

					String dstProbePath = deviceState.getRootPath() + File.separator + "Music";
					File dstProbeFile = new File(dstProbePath);
					long freeSize = StorageDirs.freeSpace(dstProbeFile.getParentFile());
					// Free space must be strictly greater than the source size: with 500 MB of
					// music and 400 MB free, nothing is copied and copied becomes false.
					if (totalSize > 0 && freeSize > totalSize) {
						try {
							copyRecursive(srcProbe, dstProbeFile);
						} catch (IOException e) {
							Logger.error(e);
							copied = false;
						}
					} else if (totalSize > 0) {
						copied = false;
					}
				}

				// Then the app-specific music folder
				srcProbePath = FileOps.getPrivateMusicDir(packageName);
				srcProbe = new File(srcProbePath);
				if (FileUtils.exists(srcProbe)) {
					long totalSize = StorageDirs.totalSize(FileUtils.pathOf(srcProbe));
					long freeSize = StorageDirs.freeSpace(srcProbe);

					String dstProbePath = deviceState.getPackageRoot("iTunes.Sync.Android") + "/files/Music";
					File dstProbeFile = new File(dstProbePath);
					if (totalSize > 0 && freeSize > totalSize) {
						try {
							copyRecursive(srcProbe, dstProbeFile);
						} catch (IOException e) {
							Logger.error(e);
							copied = false;
						}
					} else if (totalSize > 0) {
						copied = false;
					}
				}

				// Both broadcasts go out whether or not the copies succeeded.
				sendBroadcast(new Intent("com.valrezo.sync_finished"));

				Intent i = new Intent("com.valrezo.iSyncr.MC");
				i.putExtra("package", packageName);
				sendBroadcast(i);

				// Trigger cleanup
				if (copied) {
					sendRemoveAllIntent(this, packageName);
				}

			} else if ("removeall".equals(action)) {
				String packageName = intent.getStringExtra("package");
				// Cleanup acts only for this one fixed package name. The private folder is removed
				// only when DeviceCapabilities.isAvailable() holds; prepare() then runs before the
				// public folder is removed.
				if (packageName.equals("iTunes.Sync.Android")) {
					if (DeviceCapabilities.isAvailable()) {
						String remProbePath = FileOps.getPrivateMusicDir(packageName);
						File remProbe = new File(remProbePath);
						FileOps.deleteFile(remProbe, true);
					}

					DeviceCapabilities.prepare();
					String remProbePath = FileOps.getPublicMusicDir(packageName);
					File remProbe = new File(remProbePath);
					FileOps.deleteFile(remProbe, true);
				}
			}
		} finally {
			migrating = true;
		}

	}

	/**
	 * Mirrors src into dst. mkdir creates only one level, so the parent of dst must already exist.
	 * Files are streamed in 1024-byte chunks, and both streams are closed even if a read or write
	 * fails. An IOException stops the walk and leaves already copied files in place.
	 */
	public static void copyRecursive(File src, File dst) throws IOException {
		if (FileUtils.isDirectory(src)) {
			if (!FileUtils.exists(dst)) {
				dst.mkdir();
			}

			for (String child : src.list()) {
				copyRecursive(new File(src, child), new File(dst, child));
			}
		} else {
			InputStream is = FileUtils.openInput(src);
			OutputStream os = FileUtils.openOutput(dst);
			try {
				byte[] buf = new byte[1024];
				int read;
				while ((read = is.read(buf)) > 0) {
					os.write(buf, 0, read);
				}
			} finally {
				is.close();
				os.close();
			}
			Logger.debug("File copied from " + src + " to " + dst);
			// Each copied file is reported through notifyFileChanged, only after its streams are
			// closed.
			FileOps.notifyFileChanged(dst);
		}
	}
}
