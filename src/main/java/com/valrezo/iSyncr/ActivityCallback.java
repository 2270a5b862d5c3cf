/*
 * Sync activities share these helpers. An observer added in the constructor passes ON_RESUME to
 * subclasses that implement LifecycleListener. showDialogFragment shows dialogs from any thread
 * under one shared tag. onHostNameEntered renames the current WiFi host, and showDesktopDownload
 * opens the desktop app's page. showDialog and refresh only forward to showDialogFragment and
 * showDesktopDownload.
 */
package com.valrezo.iSyncr;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;
import com.valrezo.tools.Logger;

import app.library.HostInfo;
import app.settings.PremiumFacade;
import app.settings.SyncSettings;
import json.JsonObjectWrapper;
import lifecycle.LifecycleListener;
import lifecycle.LifecycleOwner;

/**
 * Base of the activities that host the sync fragments. It shows their dialogs, and it passes each
 * resume to a subclass that is a LifecycleListener.
 */
public class ActivityCallback extends AppCompatActivity implements LifecycleOwner {

    public ActivityCallback() {
        // The check runs once, during construction, so each instance adds at most one observer,
        // and only when its own class implements LifecycleListener.
        if (this instanceof LifecycleListener) {
            getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_RESUME)
                    ((LifecycleListener) this).onLifecycleResume(this);
            });
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread. It does nothing once the
     * activity is finishing. An IllegalStateException from show is dropped, so the dialog is then
     * not shown.
     */
    public void showDialogFragment(final DialogFragment newFragment) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The check runs inside the posted runnable, so an activity that starts
                    // finishing after the post shows nothing.
                    if (!isFinishing()) {

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        // "dialog" is the tag looked up above to find an earlier dialog.
                        newFragment.show(getFragmentManager(), "dialog");
                    }
                } catch (IllegalStateException ignored) {
                }
            }
        });
    }

    public void showDialog(DialogFragment newFragment) {
        showDialogFragment(newFragment);
    }

    /**
     * The host name dialog's answer: the name becomes the display name of the WiFi host in use,
     * which is stored with the manually added hosts. An empty name or no host changes nothing.
     */
    public void onHostNameEntered(String name) {
        HostInfo host = ISyncrWiFiService.getCurrentHost();
        // A name made only of spaces counts as empty, so a null host or a blank or null name saves
        // nothing.
        if (host == null || name == null || name.trim().isEmpty())
            return;
        try {
            JsonObjectWrapper record = host.toRecord();
            // The name is trimmed and written under "l" in the host's record before the host is
            // rebuilt, so the host's other fields come through unchanged; for example "  Office "
            // is saved as "Office".
            record.put("l", name.trim());
            SyncSettings.addManualHost(this, HostInfo.fromRecord(record));
        } catch (Exception e) {
            // A failure while building or saving the host is logged, and the entered name is
            // dropped.
            Logger.logException(e);
        }
    }

    /**
     * UsbSyncFragment's "get the desktop app" button.
     */
    public void refresh() {
        showDesktopDownload();
    }

    /**
     * Opens the desktop app's page (the one ActivityMain's title opens), which leads to its
     * download.
     */
    public void showDesktopDownload() {
        PremiumFacade.openUrl(this, "http://www.tutorials.example/iSyncr/Tutorials/USB/iSyncrDesktop");
    }
}
