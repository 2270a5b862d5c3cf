/*
 * Keeps a numeric ID and a sync folder name in an XML file at <given folder>/syncr/settings.xml.
 * The constructor resolves that path and calls FileOps.writeTextIfChanged on it. It parses the
 * file into an XmlSettings only when that call returns true. Every getter and setter reads and
 * writes through that XmlSettings. If loading fails, isLoaded returns false, getters return their
 * defaults and setters only log.
 */
package app.library;

import android.content.Context;

import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.settings.ErrorLogger;
import app.settings.FileOps;

public class SettingsStore {
	Context context;
    public static final Object lock = new Object();
	/**
	 * Null until the constructor parses the file; isLoaded reports exactly this.
	 */
	XmlSettings settings = null;
	File file = null;

    public SettingsStore(Context context, String file, StorageLocation storageLocation) {
		this.context = context;
		this.file = getSettingsFile(context, file);
        boolean good = false;
		try {
			// Only this flag decides whether the file is parsed below; either exception leaves it
			// false.
			good = FileOps.writeTextIfChanged(this.file, "settings", true);
		} catch (FileNotFoundException e) {
			Logger.logError(e);
		} catch (IOException e) {
			Logger.logError(e);
		}
		if (good) {
			try {
				if (FileUtils.exists(this.file))
					settings = new XmlSettings(this.file);
			} catch (Exception ex) {
				// A parse failure is logged and leaves settings null.
				ErrorLogger.logException(ex);
			}
		} else {
			Logger.info("Couldn't ensure valid XML for " + file);
			if (FileUtils.exists(this.file)) {
				Logger.info(this.file.getAbsolutePath() + " exists");
			} else {
				Logger.info(this.file.getAbsolutePath() + " does not exists");
				try {
					// Creating the file does not load it; settings stays null for this instance.
					boolean ok = this.file.createNewFile();
					if (ok)
						Logger.info("Could create file");
					else
						Logger.info("Couldn't create file");
				} catch (IOException e) {
					Logger.logError(e);
				}
			}
		}
	}

	/**
	 * Appends /syncr to the given folder, creating missing directories, then names settings.xml
	 * inside it; for "/data/app" the result is /data/app/syncr/settings.xml.
	 */
	private static File getSettingsFile(Context context, String file) {
		File folder = new File(file + "/syncr");
		if (!FileUtils.exists(folder)) {
			folder.mkdirs();
		}
		return new File(folder.getAbsolutePath() + "/" + "settings.xml");
	}

	/**
	 * Returns 0 when the ID is absent, not a number, duplicated, or the store is not loaded,
	 * because any exception is logged and swallowed.
	 */
	public int getId() {
		int i = 0;
		try {
			i = Integer.valueOf(settings.getValue("ID", "0"));
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return i;
	}

	public String getSyncFolderName() {
		String result = "NOTSET";
		try {
			if (settings != null) {
				result = settings.getValue("SyncFolderName", "NOTSET");
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}

		return result;
	}

	public boolean isLoaded() {
		return settings != null;
	}

	/**
	 * Goes through XmlSettings.setValue, which saves only when the value changes; failures,
	 * including an unloaded store, are logged and not thrown.
	 */
	public void setId(Context app, int id) {
		try {
			settings.setValue(app, "ID", String.valueOf(id));
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public void setSyncFolderName(Context app, String syncFolderName) {
		try {
			settings.setValue(app, "SyncFolderName", syncFolderName);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

}
