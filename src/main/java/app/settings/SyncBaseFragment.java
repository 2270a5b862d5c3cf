/*
 * Base fragment for the sync screen, shared by the concrete screens that subclass it: it binds to
 * ISyncrWiFiService, receives progress, status and state callbacks, and switches one panel between
 * idle, connecting, progress and finished layouts. onResume registers the fragment with
 * SyncNotifier2 and binds the service, and onPause undoes both, so callbacks arrive only while the
 * fragment is resumed. The bound service, the sync options and the text for the next dialog live
 * in static fields, because the static nested DialogFragment classes read them when they build
 * their dialogs. The start button runs startSync off the click handler, and startSync either asks
 * the service for a host sync or first shows a storage-access dialog. onStateChanged turns service
 * state codes into those dialogs.
 */
package app.settings;

import listener.ProgressListener;
import listener.ServiceStateListener;
import listener.SyncStatusListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrezo.iSyncr.ActivityCallback;
import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.iSyncr.ActivityTrackSyncBrowser;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;
import com.valrezo.iSyncr.WiFi.WifiSyncController;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;
import com.valrezo.tools.DeviceStates.DeviceState;

import app.velvetec.AccountLookup;
import app.velvetec.DeviceCapabilities;

import app.library.ConnectionState;
import app.library.HostInfo;
import app.library.SyncFile;
import app.library.SyncNotifier2;
import app.library.SyncStorage;
import app.library.StorageLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must assign panelRoot before setupViews runs and fileList before onActivityCreated,
 * because both are dereferenced there without a null check. They also supply the connect,
 * disconnect, status and storage hooks declared below.
 */
public abstract class SyncBaseFragment extends Fragment implements ServiceStateListener, ProgressListener, SyncStatusListener {
    private View infoPanel;
    private View sdPanel;
    private View otherPanel;
    private CheckBox wifiCheck;
    private CheckBox sdCheck;
    private CheckBox otherCheck;
    /**
     * Layout shown last: showIdle sets 1, showConnecting 2, showWaiting 3 and showFinished 4.
     * Starting at -1 means the first call to any of them always does its full work, and later
     * calls with the same layout skip the view changes.
     */
    private int currentState = -1;
    protected View panelRoot;
    protected View contentView;
    protected ListView fileList;
    /**
     * Static, so every instance of every subclass sees the same binder-provided service. It is
     * null until onServiceConnected runs and again after onServiceDisconnected.
     */
    protected static ISyncrWiFiService service;
    /**
     * Set by the connection callbacks and read by onPause to decide whether unbindService is
     * needed. It is volatile because the connection callbacks and onPause may touch it at
     * different times.
     */
    protected volatile Boolean serviceBound = false;
    protected boolean fastScrolling = false;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. The
     * connection callbacks and the fast-scroll fade use it to run their work there.
     */
    protected final Handler handler = new Handler();
    protected View browseButton;
    /**
     * Tracks the reset and name prompts: onStateChanged sets 1 before showing ResetConfirmDialog,
     * that dialog's Yes sets 2 before opening NameInputDialog, and every other button sets it back
     * to 0.
     */
    protected static int pendingPrompt = 0;
    /**
     * Set only by onStateChanged when forceShow is true and cleared in onResume. StatusDialog,
     * ExitDialog and ErrorExitDialog read it to decide whether their OK button also ends or
     * refreshes the host activity.
     */
    protected static boolean exitOnDone = false;
    /**
     * Written by onStateChanged just before a dialog is shown and read in the dialog's
     * onCreateDialog. A dialog rebuilt later therefore shows whatever message is current then.
     */
    protected static volatile String dialogMessage;
    protected static String dialogTitle;
    /**
     * Host options passed to service.requestHostSync. startSync and onActivityResult request a
     * sync only while this and service are both non-null.
     */
    protected static HostInfo syncOptions = null;
    protected ImageView syncButton;
    protected TextView statusText;
    protected ConnectionState syncState = null;
    /**
     * Set to true in onPause.
     */
    protected volatile boolean paused = false;

    /**
     * Posted with a 750 ms delay when scrolling stops. It hides the fast-scroll thumb only if a
     * new scroll has not already cancelled it, and it clears fastScrolling so the next scroll
     * shows the thumb again.
     */
    Runnable hideFastScroll = new Runnable() {
        @Override
        @SuppressLint("NewApi")
		public void run() {
            if ((fileList != null) && (fastScrolling)) {
                fileList.setFastScrollAlwaysVisible(false);
                fastScrolling = false;
            }
        }
    };

    /**
     * These three lists run in parallel: index i holds the bar, title and count views numbered i +
     * 1, filled in that order by setupViews. updateProgress uses its type argument as the index
     * into all three.
     */
    List<TextView> mainLabels = new ArrayList<>();
    List<TextView> subLabels = new ArrayList<>();
    List<ProgressBar> progressBars = new ArrayList<>();
    /**
     * Binding is asynchronous, so service becomes usable only once onServiceConnected fires after
     * bindService in onResume.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the service returns its LocalBinder, which is the case for an
            // in-process bound service.
            ISyncrWiFiService.LocalBinder b = (ISyncrWiFiService.LocalBinder) binder;
            service = b.getService();
            serviceBound = true;
            // The subclass hook is posted, not called directly, so it runs on the handler's thread
            // after this callback returns.
            handler.post(new ServiceConnectTask());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            service = null;
            handler.post(new ServiceDisconnectTask());
        }
    };

    /**
     * Runnable wrappers posted by serviceConnection, letting onConnected and onDisconnected run
     * through the handler instead of inside the binder callbacks.
     */
    public class ServiceConnectTask implements Runnable {
        @Override
        public void run() {
            SyncBaseFragment.this.onConnected();
        }
    }

    public class ServiceDisconnectTask implements Runnable {
        @Override
        public void run() {
            SyncBaseFragment.this.onDisconnected();
        }

    }

    /**
     * Called through ServiceConnectTask once service has been set.
     */
    protected abstract void onConnected();

    protected abstract void onDisconnected();

    /**
     * Read by startSync only when folder access is needed and the device is in internal mode; true
     * there makes startSync show the access dialog.
     */
    protected abstract boolean isSdCardRequired();

    /**
     * Read by startSync in SD card mode; when true, the SD storage folder is checked for existing
     * entries.
     */
    protected abstract boolean hasPendingFiles();

    /**
     * Called by onStateChanged after the dialog text is stored and before any dialog is shown.
     */
    protected abstract void refreshStatus();

    /**
     * Invoked from onSyncFinished.
     */
    protected abstract void onSyncStarted();

    /**
     * The WiFi box writes the V3 remove-after-sync setting and the SD box writes V2; showIdle and
     * onResume read them back with the same mapping.
     */
    private void onWifiCheckClick(View view) {
        SyncSettings.setRemoveSunkV3(service, wifiCheck.isChecked());
    }

    private void onSdCheckClick(View view) {
        SyncSettings.setRemoveSunkV2(service, sdCheck.isChecked());
    }

    /**
     * The single checkbox writes V2 when the device has WiFi and V3 otherwise. This must match the
     * read in showIdle and onResume, or the box will show a different setting from the one it
     * changes.
     */
    private void onOtherCheckClick(DeviceState manager, View view) {
        if (manager.hasWifi()) {
            SyncSettings.setRemoveSunkV2(service, otherCheck.isChecked());
        } else {
            SyncSettings.setRemoveSunkV3(service, otherCheck.isChecked());
        }
    }

    /**
     * Runs through ThreadRunner.runAsync from onBrowseClick. A sync is requested at once unless
     * all of the following hold: the API is modern, the media library is not ready, the device is
     * in SD or internal mode, and neither storage location is usable. In that case the warning
     * checks below decide between the access dialog and the sync request.
     */
    private void startSync(DeviceState manager) {
        try {
            Logger.log("Sync button pressed!");
            Activity a = getActivity();
            // The cast throws for a host that is not an ActivityMain, and that exception lands in
            // the catch at the end of the method.
            ActivityMain am = (ActivityMain) a;
            if ((service != null) && (syncOptions != null)) {
                boolean warn = false;
                // Each failed condition in this nested chain ends in a direct requestHostSync, so
                // only the innermost case can show the dialog.
                if (DeviceCapabilities.isModernApi() && !MediaUtils.isLibraryReady()) {
                    if (manager.isSdCardMode() || manager.isInternalMode()) {
                        if (!StoragePrefs.canUseStorage(manager, StorageLocation.SDCard) && !StoragePrefs.canUseStorage(manager, StorageLocation.Internal)) {
                            // The warning starts from the pending-sync flag; each later check can
                            // only turn it on, never off.
                            warn = SyncSettings.pendingSync;
                            if (!warn) {
                                if (DeviceCapabilities.needsFolderAccess() && manager.isInternalMode()) {
                                    if (isSdCardRequired()) {
                                        warn = true;
                                    }
                                }
                            }
                            // A finished transfer forces the warning whatever the earlier checks
                            // found.
                            if (SyncSettings.isTransferDone()) {
                                warn = true;
                            }
                            if (!warn) {
                                // Only in SD card mode with pending files is the SD storage folder
                                // inspected, and only if the path exists and is a directory.
                                if (manager.isSdCardMode() && hasPendingFiles()) {
                                    String sdPath = SyncStorage.getStoragePath(StorageLocation.SDCard, manager);
                                    File f = new File(sdPath);
                                    if (FileUtils.exists(f)) {
                                        if (FileUtils.isDirectory(f)) {
                                            File[] children = FileUtils.listChildren(f);
                                            // More than four entries triggers the warning: a
                                            // folder with 5 children warns, one with 4 does not,
                                            // and a null listing never warns.
                                            if ((children != null) && (children.length > 4)) {
                                                warn = true;
                                            }
                                        }
                                    }
                                }
                            }
                            // When warned, the access dialog is shown instead of syncing. If
                            // access is granted, onActivityResult issues the sync request.
                            if (warn) {
                                if (DeviceCapabilities.needsFolderAccess()) {
                                    showDialog(new SyncBaseFragment.AccessInfoDialog());
                                } else {
                                    showDialog(new SyncBaseFragment.AccessInfoDialog());
                                }
                            } else {
                                // No warning: sync directly with the shared options.
                                service.requestHostSync(syncOptions);
                            }
                        } else {
                            service.requestHostSync(syncOptions);
                        }
                    } else {
                        service.requestHostSync(syncOptions);
                    }
                } else {
                    service.requestHostSync(syncOptions);
                }
            } else {
                // With no bound service or no options, the press is only logged.
                Logger.log("No service available, no sync attempted");
            }
        } catch (Exception ex) {
            // Any exception on this path, including the ActivityMain cast, is logged here instead
            // of being thrown to ThreadRunner.
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Asks for an account name for the current host options. It returns a null dialog when the
     * fragment has no activity.
     */
    public static class NameInputDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a;
            a = getActivity();
            if (a != null) {
                LayoutInflater mInflater = LayoutInflater.from(a);
                // Not cancelable, so OK or Cancel always runs and pendingPrompt is always reset.
                setCancelable(false);
                final View view = mInflater.inflate(LayoutIds.nameInputDialog, null);
                TextView alertText = (TextView) view.findViewById(ViewIds.inputHint);
                alertText.setText(ResourceStrings.get(StringResIds.nameInputMessage));
                return new AlertDialog.Builder(a).setTitle(ResourceStrings.get(StringResIds.nameInputTitle)).setView(view).setPositiveButton(
                        ResourceStrings.get(StringResIds.okLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText accountView = (EditText) view.findViewById(ViewIds.inputText);
                                String account = accountView.getText().toString();
                                // An empty entry saves nothing, but OK still clears the prompt and
                                // reloads the fragment.
                                if (account.length() > 0) {
                                    SyncSettings.saveHostCredentials(syncOptions, account, a);
                                }
                                // Reset before the reload so the reloaded screen does not see a
                                // prompt still in progress.
                                pendingPrompt = 0;
                                if (a instanceof ActivityMain) {
                                    ActivityMain am = (ActivityMain) a;
                                    am.reloadFragment();
                                }
                            }
                        }).setNegativeButton(ResourceStrings.get(StringResIds.cancelLabel), new DialogInterface.OnClickListener() {
                    // Cancel only refreshes the content fragment and leaves the saved credentials
                    // untouched.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                        pendingPrompt = 0;
                        if (a instanceof ActivityMain) {
                            ActivityMain am = (ActivityMain) a;
                            am.refreshContentFragment();
                        }
                    }
                }).create();
            }
            return null;
        }
    }

    /**
     * Confirmation shown for state code 1. Yes moves on to NameInputDialog, and No clears the
     * prompt and refreshes the content fragment.
     */
    public static class ResetConfirmDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a = getActivity();
            if (a != null) {
                setCancelable(false);
                return new AlertDialog.Builder(a).setTitle(ResourceStrings.get(StringResIds.resetTitle))
                        .setMessage(ResourceStrings.get(StringResIds.resetMessage))
                        .setPositiveButton(ResourceStrings.get(StringResIds.yesLabel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                // The value 2 marks that the name prompt follows. Because
                                // onStateChanged only skips its prompt while the value is 1, a new
                                // state 1 arriving now would show this dialog again.
                                pendingPrompt = 2;
                                if (a instanceof ActivityMain) {
                                    ActivityMain am = (ActivityMain) a;
                                    am.showDialog(new SyncBaseFragment.NameInputDialog());
                                }
                            }
                        }).setNegativeButton(ResourceStrings.get(StringResIds.cancelLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                pendingPrompt = 0;
                                if (a instanceof ActivityMain) {
                                    ActivityMain am = (ActivityMain) a;
                                    am.refreshContentFragment();
                                }
                            }
                        }).create();
            }
            return null;
        }
    }

    /**
     * Shown for state code 47. Its only button shows a toast through SupportMailer, dismisses the
     * dialog and finishes the host activity.
     */
    public static class UnsupportedDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a = getActivity();
            if (a != null) {
                setCancelable(false);
                return new AlertDialog.Builder(a).setTitle(ResourceStrings.get(StringResIds.unsupportedTitle))
                        .setMessage(ResourceStrings.get(StringResIds.unsupportedMessage)).setNeutralButton(
                                ResourceStrings.get(StringResIds.closeLabel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        SupportMailer.showToast("iTunes.Sync.Android");
                                        dismiss();
                                        a.finish();
                                    }
                                }).create();
            }
            return null;
        }
    }

    /**
     * Help dialog for state code 49. OK closes it, the neutral button opens AddressDialog and the
     * negative button opens the about page when the host is ActivityMain.
     */
    public static class HelpDialog extends DialogFragment {
        private void onAboutClicked(DialogInterface dialog, int whichButton) {
            Activity a = getActivity();
            if (a instanceof ActivityMain) {

                ActivityMain am = (ActivityMain) a;
                am.showAboutPage();

            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a;
            a = getActivity();
            if (a != null) {
                setCancelable(false);
                // The help text is parsed as HTML, so markup in that string resource is rendered
                // as formatting rather than shown as raw text.
                AlertDialog.Builder ad = new AlertDialog.Builder(a).setMessage(Html.fromHtml(ResourceStrings.get(StringResIds.helpMessage)))
                        .setTitle(ResourceStrings.get(StringResIds.helpTitle)).setPositiveButton(
                                ResourceStrings.get(StringResIds.helpOkLabel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dismiss();
                                    }
                                }).setNeutralButton(ResourceStrings.get(StringResIds.helpAddressLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (a instanceof ActivityMain) {
                                    ActivityMain am = (ActivityMain) a;
                                    am.showDialog(new SyncBaseFragment.AddressDialog());
                                }
                            }
                        }).setNegativeButton(ResourceStrings.get(StringResIds.helpAboutLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onAboutClicked(dialog, whichButton);
                            }
                        });
                return ad.create();
            }
            return null;
        }
    }

    /**
     * No-network notice. Its OK button leads straight to AddressDialog so the user can enter an
     * address by hand.
     */
    public static class NoNetworkDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a = getActivity();
            if (a != null) {
                setCancelable(false);
                return new AlertDialog.Builder(a).setTitle(ResourceStrings.get(StringResIds.noNetworkTitle))
                        .setMessage(ResourceStrings.get(StringResIds.noNetworkMessage)).setNeutralButton(
                                ResourceStrings.get(StringResIds.okLabel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dismiss();
                                        if (a instanceof ActivityMain) {
                                            ActivityMain am = (ActivityMain) a;
                                            am.showDialog(new SyncBaseFragment.AddressDialog());
                                        }
                                    }
                                }).create();
            }
            return null;
        }
    }

    /**
     * Manual address entry. OK passes the typed address and port to
     * ActivityMain.showFragmentMessage, and Cancel dismisses through ActivityResults.
     */
    public static class AddressDialog extends DialogFragment {
        private void onCancelClicked(DialogInterface dialog, int whichButton) {
            ActivityResults.dismissDialog(getActivity(), dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a;
            a = getActivity();
            if (a != null) {
                final View view = LayoutInflater.from(getActivity()).inflate(LayoutIds.addressDialog, null);

                TextView ipLabel = (TextView) view.findViewById(ViewIds.addressLabel);
                ipLabel.setText(ResourceStrings.get(StringResIds.addressLabel));
                TextView portLabel = (TextView) view.findViewById(ViewIds.portLabel);
                portLabel.setText(ResourceStrings.get(StringResIds.addressHint));
                // Sent each time the dialog is built, not once per user action, so a rebuilt
                // dialog sends it again.
                AnalyticsEvents.sendManualDialogEvent();
                return new AlertDialog.Builder(getActivity()).setTitle(ResourceStrings.get(StringResIds.addressDialogTitle)).setView(view)
                        .setPositiveButton(ResourceStrings.get(StringResIds.okLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText ipText = (EditText) view.findViewById(ViewIds.addressText);
                                EditText ipPort = (EditText) view.findViewById(ViewIds.portText);
                                String ipString = ipText.getText().toString().trim().replaceAll("\u00A0", "");
                                String ipPortString = ipPort.getText().toString().trim().replaceAll("\u00A0", "");
                                if (a instanceof ActivityMain) {
                                    ActivityMain am = (ActivityMain) a;
                                    am.showFragmentMessage(ipString, ipPortString);
                                    AnalyticsEvents.sendManualAttemptEvent();
                                }
                            }
                        }).setNegativeButton(ResourceStrings.get(StringResIds.cancelLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onCancelClicked(dialog, whichButton);
                            }
                        }).create();
            }
            return null;
        }
    }

    /**
     * Asks for the host name for state code 48, pre-filled with an account name when one is found.
     * Save refreshes the premium state before handing the name to the activity callback.
     */
    public static class HostNameDialog extends DialogFragment {
        private void onSaveClicked(View view, Activity a, DialogInterface dialog, int whichButton) {
            EditText t = (EditText) view.findViewById(ViewIds.inputText);
            String name = t.getText().toString();
            if (a instanceof ActivityMain) {
                ActivityCallback am = (ActivityMain) a;
                // Runs before onHostNameEntered, so the callback sees the refreshed premium state.
                PremiumFacade.refreshPremium();
                am.onHostNameEntered(name);
            }
            dismiss();
        }

        private void onCancelClicked(DialogInterface dialog, int whichButton) {
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a;
            a = getActivity();
            if (a != null) {
                setCancelable(false);
                // Google account names come first, and all device account names are used only when
                // there are none. The first entry, if any, fills the input field.
                String[] accounts = AccountLookup.getGoogleAccountNames(getActivity());
                if (accounts.length == 0) {
                    accounts = AccountLookup.getDeviceAccountNames(getActivity());
                }
                final View view = LayoutInflater.from(getActivity()).inflate(LayoutIds.hostNameDialog, null);
                TextView alertText = (TextView) view.findViewById(ViewIds.inputTitle);
                alertText.setText(ResourceStrings.get(StringResIds.hostNameLabel));
                TextView hostExample = (TextView) view.findViewById(ViewIds.inputHint);
                hostExample.setText(ResourceStrings.get(StringResIds.hostNameHint));
                EditText t = (EditText) view.findViewById(ViewIds.inputText);
                if (t != null) {
                    if (accounts.length > 0) {
                        t.setText(accounts[0]);
                    }
                }
                // This looks up the same ViewIds.inputTitle view as above, so hostNameTitleText
                // replaces the hostNameLabel text.
                TextView titleText = (TextView) view.findViewById(ViewIds.inputTitle);
                titleText.setText(ResourceStrings.get(StringResIds.hostNameTitleText));
                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity()).setView(view).setTitle(ResourceStrings.get(StringResIds.hostNameDialogTitle))
                        .setPositiveButton(ResourceStrings.get(StringResIds.okLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onSaveClicked(view, a, dialog, whichButton);
                            }
                        }).setNegativeButton(ResourceStrings.get(StringResIds.cancelLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onCancelClicked(dialog, whichButton);
                            }
                        });
                return ad.create();
            }
            return null;
        }
    }

    /**
     * Explains why storage access is needed. The positive button asks for volume access on behalf
     * of the list fragment, and the negative button opens a support page.
     */
    public static class AccessInfoDialog extends DialogFragment {
        private void onPositiveClicked(SyncBaseFragment parent, DialogInterface dialog, int whichButton) {
            ActivityResults.dismissDialog(getActivity(), dialog);
            try {
                // Failures from the access request are dropped; the dialog is already dismissed.
                StorageAccessHelper.requestVolumeAccess(parent);
            } catch (Exception ex) {
            }
        }

        private void onNegativeClicked(DialogInterface dialog, int whichButton) {
            ActivityResults.dismissDialog(getActivity(), dialog);
            try {
                PremiumFacade.showSupportDialog(getActivity(), "http://www.support.example/WiFi-SD-Card-Sync-Access");
            } catch (Exception ex) {
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Unlike the other dialogs, this casts the host to ActivityMain before the null check,
            // so another host type throws here.
            final ActivityMain a = (ActivityMain) getActivity();
            if (a != null) {
                // The list fragment becomes the parent of the access request, so its
                // onActivityResult handles the outcome.
                final SyncBaseFragment parent = a.findListFragment();
                setCancelable(false);
                return new AlertDialog.Builder(a).setTitle(ResourceStrings.get(StringResIds.accessTitle))
                        .setMessage(ResourceStrings.get(StringResIds.accessMessage)).setPositiveButton(
                                ResourceStrings.get(StringResIds.accessTitle), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        onPositiveClicked(parent, dialog, whichButton);
                                    }
                                }).setNegativeButton(ResourceStrings.get(StringResIds.openWebLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onNegativeClicked(dialog, whichButton);
                            }
                        }).create();
            }
            return null;
        }
    }

    /**
     * Moves startSync off the click handler with ThreadRunner.runAsync. The manager passed in is
     * the one captured when showIdle wired the button.
     */
    private void onBrowseClick(final DeviceState manager, View v) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                startSync(manager);
            }
        };
        ThreadRunner.runAsync(r);
    }

    /**
     * Progress layout: the activity's progress item is turned on and the info panel and start
     * button are hidden, while the cancel image stays visible. Rows are revealed one by one by
     * updateProgress.
     */
    private void showWaiting() {
        if (currentState != 3) {
            Activity a = getActivity();
            if (a instanceof ActivityMain) {
                ActivityMain am = (ActivityMain) a;
                am.setShowProgressItem(true);
            }
            infoPanel.setVisibility(View.GONE);
            browseButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.VISIBLE);
            currentState = 3;
        }
    }

    /**
     * Connecting layout: every progress row is hidden and only the status text and the cancel
     * image are shown.
     */
    private void showConnecting() {
        if (currentState != 2) {
            Activity a = getActivity();
            if (a instanceof ActivityMain) {
                ActivityMain am = (ActivityMain) a;
                am.setShowProgressItem(true);
            }
            infoPanel.setVisibility(View.GONE);
            browseButton.setVisibility(View.GONE);
            for (ProgressBar progress : progressBars) {
                progress.setVisibility(View.GONE);
            }
            for (TextView text : mainLabels) {
                text.setVisibility(View.GONE);
            }
            for (TextView text : subLabels) {
                text.setVisibility(View.GONE);
            }

            syncButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            currentState = 2;
        }
        // The cancel listener is attached on every call, even when the layout was already in state
        // 2.
        syncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                service.cancelSync();
            }
        });
    }

    /**
     * Fills progress row type. a and b give the bar fraction, and first and second give the count
     * label. A type outside 0 to 9 throws from the list lookups, and every caller catches and
     * drops that exception.
     */
    private void updateProgress(int type, String text, String subtext, long a, long b, int first, int second) {
        // One is added to both values so b = 0 does not divide by zero, and the result is clamped
        // to 0–100. For example, a = 4 and b = 9 give 5 / 10 × 100 = 50, and a = 0 and b = 0 give
        // 100.
        float percent = Math.max(Math.min((a + 1.0F) / (b + 1.0F) * 100.0F, 100.0F), 0f);
        String pString;
        // A zero total hides the count: first = 3 and second = 12 show "3 / 12", while second = 0
        // shows an empty label.
        if (second != 0) {
            pString = first + " / " + second;
        } else {
            pString = "";
        }
        // Row 0 also drives the shared status line. When subtext is present, text goes to the
        // status line and subtext to the row title; otherwise text becomes the title and the
        // status line is made invisible.
        if (type == 0) {
            ProgressBar secondPart = progressBars.get(type);
            TextView t1 = mainLabels.get(type);
            TextView t2 = subLabels.get(type);
            secondPart.setProgress((int) percent);
            if (secondPart.getVisibility() != View.VISIBLE) {
                // The maximum is set when the bar first becomes visible, matching the 0–100
                // percent computed above.
                secondPart.setMax(100);
                secondPart.setVisibility(View.VISIBLE);
            }
            if (subtext.length() > 0) {
                statusText.setText(text);
                statusText.setVisibility(View.VISIBLE);
                t1.setText(subtext);
                t1.setVisibility(View.VISIBLE);
            } else {
                t1.setText(text);
                statusText.setVisibility(View.INVISIBLE);
                t1.setVisibility(View.VISIBLE);
            }
            t2.setText(pString);
            t2.setVisibility(View.VISIBLE);
        } else {

            // Other rows only set their own bar, title and count, and leave the status line alone.
            ProgressBar secondPart = progressBars.get(type);
            TextView t1 = mainLabels.get(type);
            TextView t2 = subLabels.get(type);
            secondPart.setProgress((int) percent);
            if (secondPart.getVisibility() != View.VISIBLE) {
                secondPart.setMax(100);
                secondPart.setVisibility(View.VISIBLE);
            }
            t1.setText(text);
            t1.setVisibility(View.VISIBLE);
            t2.setText(pString);
            t2.setVisibility(View.VISIBLE);
        }
        // Called after the row update, so the layout switches to waiting on the first progress
        // event and stays there after that.
        showWaiting();
    }

    /**
     * Switches to the connecting layout before setting the text, so the status view is visible
     * when it changes.
     */
    private void updateStatus(String text, boolean error) {
        showConnecting();
        statusText.setText(text);
    }

    /**
     * Looks up the panel views once, guarded by browseButton being null, so calling it again does
     * not add duplicates to the row lists. It always ends by choosing a layout through
     * updateViews.
     */
    protected void setupViews() {
        if (browseButton == null) {
            View.OnClickListener m = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };
            // A listener that does nothing still makes the progress area clickable, so taps on it
            // do not reach the views behind it.
            View progressPanel = panelRoot.findViewById(ViewIds.progressArea);
            progressPanel.setOnClickListener(m);

            // The add order sets each row's index: progressBar1 is index 0 and progressBar10 is
            // index 9. The title and count lists below follow the same order.
            ProgressBar syncProgress1 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar1);
            progressBars.add(syncProgress1);
            ProgressBar syncProgress2 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar2);
            progressBars.add(syncProgress2);
            ProgressBar syncProgress3 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar3);
            progressBars.add(syncProgress3);
            ProgressBar syncProgress4 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar4);
            progressBars.add(syncProgress4);
            ProgressBar syncProgress5 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar5);
            progressBars.add(syncProgress5);
            ProgressBar syncProgress6 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar6);
            progressBars.add(syncProgress6);
            ProgressBar syncProgress7 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar7);
            progressBars.add(syncProgress7);
            ProgressBar syncProgress8 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar8);
            progressBars.add(syncProgress8);
            ProgressBar syncProgress9 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar9);
            progressBars.add(syncProgress9);
            ProgressBar syncProgress10 = (ProgressBar) panelRoot.findViewById(ViewIds.progressBar10);
            progressBars.add(syncProgress10);
            // browseButton is assigned before updateViews runs at the end. When showIdle is
            // reached through updateViews, it therefore does not call setupViews again.
            browseButton = panelRoot.findViewById(ViewIds.startSyncPanel);
            infoPanel = panelRoot.findViewById(ViewIds.infoPanel);
            sdPanel = panelRoot.findViewById(ViewIds.dualOptionsPanel);
            otherPanel = panelRoot.findViewById(ViewIds.singleOptionPanel);
            wifiCheck = (CheckBox) panelRoot.findViewById(ViewIds.wifiRemoveCheck);
            sdCheck = (CheckBox) panelRoot.findViewById(ViewIds.sdRemoveCheck);
            otherCheck = (CheckBox) panelRoot.findViewById(ViewIds.removeCheck);
            Button syncLabel = (Button) panelRoot.findViewById(ViewIds.startSyncButton);
            syncLabel.setText(ResourceStrings.get(StringResIds.actionLabel));
            ISyncrApp.applyRegularFont(getActivity(), syncLabel);
            syncButton = (ImageView) panelRoot.findViewById(ViewIds.cancelSyncImage);
            statusText = (TextView) panelRoot.findViewById(ViewIds.statusText);
            TextView syncPrimary1 = (TextView) panelRoot.findViewById(ViewIds.progressTitle1);
            mainLabels.add(syncPrimary1);
            TextView syncPrimary2 = (TextView) panelRoot.findViewById(ViewIds.progressTitle2);
            mainLabels.add(syncPrimary2);
            TextView syncPrimary3 = (TextView) panelRoot.findViewById(ViewIds.progressTitle3);
            mainLabels.add(syncPrimary3);
            TextView syncPrimary4 = (TextView) panelRoot.findViewById(ViewIds.progressTitle4);
            mainLabels.add(syncPrimary4);
            TextView syncPrimary5 = (TextView) panelRoot.findViewById(ViewIds.progressTitle5);
            mainLabels.add(syncPrimary5);
            TextView syncPrimary6 = (TextView) panelRoot.findViewById(ViewIds.progressTitle6);
            mainLabels.add(syncPrimary6);
            TextView syncPrimary7 = (TextView) panelRoot.findViewById(ViewIds.progressTitle7);
            mainLabels.add(syncPrimary7);
            TextView syncPrimary8 = (TextView) panelRoot.findViewById(ViewIds.progressTitle8);
            mainLabels.add(syncPrimary8);
            TextView syncPrimary9 = (TextView) panelRoot.findViewById(ViewIds.progressTitle9);
            mainLabels.add(syncPrimary9);
            TextView syncPrimary10 = (TextView) panelRoot.findViewById(ViewIds.progressTitle10);
            mainLabels.add(syncPrimary10);
            TextView subLabel1 = (TextView) panelRoot.findViewById(ViewIds.progressCount1);
            subLabels.add(subLabel1);
            TextView subLabel2 = (TextView) panelRoot.findViewById(ViewIds.progressCount2);
            subLabels.add(subLabel2);
            TextView subLabel3 = (TextView) panelRoot.findViewById(ViewIds.progressCount3);
            subLabels.add(subLabel3);
            TextView subLabel4 = (TextView) panelRoot.findViewById(ViewIds.progressCount4);
            subLabels.add(subLabel4);
            TextView subLabel5 = (TextView) panelRoot.findViewById(ViewIds.progressCount5);
            subLabels.add(subLabel5);
            TextView subLabel6 = (TextView) panelRoot.findViewById(ViewIds.progressCount6);
            subLabels.add(subLabel6);
            TextView subLabel7 = (TextView) panelRoot.findViewById(ViewIds.progressCount7);
            subLabels.add(subLabel7);
            TextView subLabel8 = (TextView) panelRoot.findViewById(ViewIds.progressCount8);
            subLabels.add(subLabel8);
            TextView subLabel9 = (TextView) panelRoot.findViewById(ViewIds.progressCount9);
            subLabels.add(subLabel9);
            TextView subLabel10 = (TextView) panelRoot.findViewById(ViewIds.progressCount10);
            subLabels.add(subLabel10);

            ISyncrApp.applyRegularFont(getActivity(), statusText);
            for (TextView l : mainLabels) {
                ISyncrApp.applyRegularFont(getActivity(), l);
            }
            for (TextView l : subLabels) {
                ISyncrApp.applyRegularFont(getActivity(), l);
            }
            // Tapping the cancel image asks the service to cancel and depends on service being
            // bound at that moment.
            syncButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    service.cancelSync();
                }
            });
        }
        // Runs on every call, not only the first, so the layout follows the current mode and sync
        // state.
        updateViews();
    }

    /**
     * Layout for browse mode, chosen by updateViews. Every panel, row, status text and the cancel
     * image are hidden.
     */
    protected void showFinished() {
        if (currentState != 4) {
            Activity a = getActivity();
            if (a instanceof ActivityMain) {
                ActivityMain am = (ActivityMain) a;
                am.setShowProgressItem(true);
            }
            infoPanel.setVisibility(View.GONE);
            browseButton.setVisibility(View.GONE);
            for (ProgressBar progress : progressBars) {
                progress.setVisibility(View.GONE);
            }
            for (TextView text : mainLabels) {
                text.setVisibility(View.GONE);
            }
            for (TextView text : subLabels) {
                text.setVisibility(View.GONE);
            }

            syncButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            currentState = 4;
        }
        // As in showConnecting, the listener is attached even when the state did not change.
        syncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                service.cancelSync();
            }
        });
    }

    /**
     * Dialogs are shown only while the activity exists and is not finishing, and only through
     * ActivityMain or ActivityTrackSyncBrowser; any other host drops the request silently.
     */
    public void showDialog(DialogFragment d) {
        Activity a = getActivity();
        if ((a != null) && (!a.isFinishing())) {
            if (a instanceof ActivityMain) {
                ActivityMain am = (ActivityMain) a;
                am.showDialog(d);
            } else if (a instanceof ActivityTrackSyncBrowser) {
                ActivityTrackSyncBrowser am = (ActivityTrackSyncBrowser) a;
                am.showDialog(d);
            }
        }
    }

    /**
     * Idle layout. TrackSyncListFragment hides the options and start button. Other subclasses show the
     * remove-after-sync options and the start button.
     */
    protected void showIdle() {
        // When showIdle is reached through setupViews and updateViews, the inner call sets state 1
        // first, and this outer call then repeats the same steps once.
        if (currentState != 1) {
            if (browseButton == null) {
                setupViews();
            }
            Activity a = getActivity();
            if (a instanceof ActivityMain) {
                ActivityMain am = (ActivityMain) a;
                am.setShowProgressItem(false);
            }
            if (this instanceof TrackSyncListFragment) {
                infoPanel.setVisibility(View.GONE);
                browseButton.setVisibility(View.GONE);
            } else {
                browseButton.setVisibility(View.VISIBLE);

                // The manager is captured by the checkbox and start-button listeners below, so
                // they use the instance current when the idle layout was built.
                final DeviceState manager = SyncManager.getInstance();
                infoPanel.setVisibility(View.VISIBLE);
                // service may still be null here, before the bind completes; whatever the static
                // field holds is passed to SyncSettings.
                wifiCheck.setChecked(SyncSettings.isRemoveSunkV3(service));
                sdCheck.setChecked(SyncSettings.isRemoveSunkV2(service));
                if (manager.hasWifi()) {
                    otherCheck.setChecked(SyncSettings.isRemoveSunkV2(service));
                } else {
                    otherCheck.setChecked(SyncSettings.isRemoveSunkV3(service));
                }
                // The two-checkbox panel appears only when the device has both WiFi and an SD
                // card. Otherwise the single checkbox is used, with the V2/V3 choice made by
                // onOtherCheckClick.
                if (manager.hasWifi() && manager.hasSdCard()) {
                    sdPanel.setVisibility(View.VISIBLE);
                    otherPanel.setVisibility(View.GONE);
                    wifiCheck.setText(ResourceStrings.get(StringResIds.wifiLabel));
                    sdCheck.setText(ResourceStrings.get(StringResIds.sdLabel));

                    wifiCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onWifiCheckClick(v);
                        }
                    });
                    sdCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSdCheckClick(v);
                        }
                    });
                } else {
                    sdPanel.setVisibility(View.GONE);
                    otherPanel.setVisibility(View.VISIBLE);
                    otherCheck.setText(ResourceStrings.get(StringResIds.otherLabel));

                    otherCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onOtherCheckClick(manager, v);
                        }
                    });

                }
                for (ProgressBar progress : progressBars) {
                    progress.setVisibility(View.GONE);
                }
                for (TextView text : mainLabels) {
                    text.setVisibility(View.GONE);
                }
                for (TextView text : subLabels) {
                    text.setVisibility(View.GONE);
                }

                syncButton.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);

                // The start button goes through onBrowseClick, so startSync never runs on the
                // click handler itself.
                browseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBrowseClick(manager, v);
                    }
                });

            }
            // Set in both branches, so TrackSyncListFragment also records the idle state.
            currentState = 1;
        }
    }

    /**
     * Forwards the finish event to the subclass hook onSyncStarted and drops any exception it
     * throws.
     */
    @Override
    public synchronized void onSyncFinished() {
        try {
            onSyncStarted();
        } catch (Exception ex) {
        }
    }

    /**
     * Indeterminate spinner dialog with the progress message, cancelable by default.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity a = getActivity();
            if (a != null) {
                ProgressDialog progressDialog = new ProgressDialog(a);
                progressDialog.setMessage(ResourceStrings.get(StringResIds.progressMessage));
                progressDialog.setIndeterminate(true);

                return progressDialog;
            }
            return null;
        }
    }

    /**
     * These progress callbacks are synchronized on the fragment, so their updates to the shared
     * row views run one at a time. Each drops exceptions from updateProgress, for example from an
     * out-of-range row type.
     */
    @Override
    public synchronized void onProgress(int subType, String type, String artist, long current, long max, int currentItem, int maxItems) {
        try {
            updateProgress(subType, type, artist, current, max, currentItem, maxItems);
        } catch (Exception ex) {
        }
    }

    /**
     * The overall total always uses row 0, with item as both the bar position and the count. For
     * example, item = 2 and maxitem = 8 give (3 / 9) × 100, which is truncated to 33, with the
     * label "2 / 8".
     */
    @Override
    public synchronized void onProgressTotal(String type, String artist, int item, int maxitem) {
        try {
            updateProgress(0, type, artist, item, maxitem, item, maxitem);
        } catch (Exception ex) {
        }
    }

    /**
     * The message and default title are stored before refreshStatus runs, and some cases below
     * change them before their dialog reads them. Unlike the progress callbacks, this method is
     * not synchronized.
     */
    @Override
    public void onStateChanged(String message, int state, boolean forceShow) {
        if (forceShow) {
            // forceShow only ever sets the flag; it is cleared in onResume.
            exitOnDone = true;
        }
        dialogMessage = message;
        dialogTitle = ResourceStrings.get(StringResIds.defaultTitle);
        refreshStatus();

        switch (state) {
            case 0: {
                this.showDialog(new SyncBaseFragment.StatusDialog());
            }
            break;
            case 1: {
                // The reset confirmation is skipped while pendingPrompt is 1, so repeated state 1
                // events do not stack copies of it.
                if (pendingPrompt != 1) {
                    pendingPrompt = 1;
                    this.showDialog(new SyncBaseFragment.ResetConfirmDialog());
                }
            }
            break;
            case 63: {
                // Appends the error suffix after a space, so the ExitDialog shows "message
                // suffix".
                dialogMessage = dialogMessage + " " + ResourceStrings.get(StringResIds.errorSuffix);
                this.showDialog(new SyncBaseFragment.ExitDialog());
            }
            break;
            case 64: {
                this.showDialog(new SyncBaseFragment.ErrorExitDialog());
            }
            break;
            case 71: {
                dialogTitle = ResourceStrings.get(StringResIds.promptTitle);
                // Retitles the dialog and puts the prompt prefix two lines above the original
                // message.
                dialogMessage = ResourceStrings.get(StringResIds.promptPrefix) + "\n\n" + dialogMessage;
                this.showDialog(new SyncBaseFragment.StatusDialog());
            }
            break;
            case 47: {

                this.showDialog(new SyncBaseFragment.UnsupportedDialog());
            }
            break;
            case 48: {

                this.showDialog(new SyncBaseFragment.HostNameDialog());
            }
            break;
            case 49: {

                this.showDialog(new SyncBaseFragment.HelpDialog());
            }
            break;
            // State codes not listed here only update the stored text and call refreshStatus.
            default:
                break;
        }
    }

    /**
     * Generic message dialog showing the stored title and message. OK dismisses it and, when
     * exitOnDone is set, calls finishRefresh on ActivityMain.
     */
    public static class StatusDialog extends DialogFragment {

        private void onOkClicked(Activity a, DialogInterface dialog, int whichButton) {
            ActivityResults.dismissDialog(getActivity(), dialog);
            if (exitOnDone) {
                if (a instanceof ActivityMain) {
                    ActivityMain am = (ActivityMain) a;
                    am.finishRefresh();
                }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a;
            a = getActivity();
            if (a != null) {
                setCancelable(false);
                // Title and message are read from the static fields when the dialog is built, not
                // when it was requested.
                return new AlertDialog.Builder(a).setTitle(dialogTitle).setMessage(dialogMessage).setNeutralButton(
                        ResourceStrings.get(StringResIds.okLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onOkClicked(a, dialog, whichButton);
                            }
                        }).create();
            }
            return null;
        }
    }

    /**
     * Shown for state code 63. OK dismisses it and finishes the host activity only when exitOnDone
     * was set by a forced state change.
     */
    public static class ExitDialog extends DialogFragment {
        private void onExitClicked(Activity a, DialogInterface dialog, int whichButton) {
            ActivityResults.dismissDialog(getActivity(), dialog);
            if (exitOnDone) {
                a.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a;
            a = getActivity();
            if (a != null) {
                setCancelable(false);
                return new AlertDialog.Builder(a).setTitle(ResourceStrings.get(StringResIds.exitTitle)).setMessage(dialogMessage).setNeutralButton(
                        ResourceStrings.get(StringResIds.okLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onExitClicked(a, dialog, whichButton);
                            }
                        }).create();
            }
            return null;
        }
    }

    /**
     * Same as ExitDialog but with the error title, shown for state code 64.
     */
    public static class ErrorExitDialog extends DialogFragment {
        private void onExitClicked(Activity a, DialogInterface dialog, int whichButton) {
            ActivityResults.dismissDialog(getActivity(), dialog);
            if (exitOnDone) {
                a.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity a;
            a = getActivity();
            if (a != null) {
                setCancelable(false);
                return new AlertDialog.Builder(a).setTitle(ResourceStrings.get(StringResIds.errorTitle)).setMessage(dialogMessage).setNeutralButton(
                        ResourceStrings.get(StringResIds.okLabel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onExitClicked(a, dialog, whichButton);
                            }
                        }).create();
            }
            return null;
        }
    }

    /**
     * Switches to the connecting layout with the given text and drops any exception.
     */
    @Override
    public synchronized void onStatusMessage(String text, boolean error) {
        try {
            updateStatus(text, error);
        } catch (Exception ex) {
        }
    }

    /**
     * fileList must already be set by the subclass. The scroll listener shows the fast-scroll
     * thumb while scrolling and fades it after a pause, but only when
     * DeviceCapabilities.isModernApi() is true.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fileList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @SuppressLint("NewApi")
			@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (DeviceCapabilities.isModernApi()) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // Start a delayed runner to fade fast scroll
                        if (fastScrolling) {
                            // The hide is scheduled only when the thumb is showing; hideFastScroll
                            // checks the flag again before acting.
                            handler.postDelayed(hideFastScroll, 750);
                        }
                    } else {
                        // The first non-idle scroll event cancels any pending hide before showing
                        // the thumb, so an earlier fade cannot hide it in mid-scroll.
                        if (!fastScrolling) {
                            // Cancel fade out if necessary
                            handler.removeCallbacks(hideFastScroll);
                            // Show fast scroll immediately
                            fileList.setFastScrollAlwaysVisible(true);
                            fastScrolling = true;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    /**
     * Count-only progress: current and max give both the bar fraction and the count label on row
     * subType.
     */
    @Override
    public synchronized void onCountProgress(int subType, String type, String artist, final int current, final int max) {
        try {
            updateProgress(subType, type, artist, current, max, current, max);
        } catch (Exception ex) {
        }
    }

    /**
     * Per-item progress always uses row 0, with the file name as subtext so the caller's title
     * goes to the status line. A null file throws here and the exception is dropped.
     */
    @Override
    public synchronized void onItemProgress(String title, SyncFile file, int current, int max, int person, int albumSongCount) {
        try {
            updateProgress(0, title, file.name, current, max, person, albumSongCount);
        } catch (Exception ex) {
        }
    }

    /**
     * ActivityResults gets the result first. Its callback requests the host sync when access was
     * granted, which completes the path started by AccessInfoDialog in startSync.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        boolean consumed = ActivityResults.handleResult(getActivity(), requestCode, resultCode, result, (didGrant -> {
            if (didGrant && (service != null) && (syncOptions != null)) {
                service.requestHostSync(syncOptions);
            }
        }));
        // A result handled by ActivityResults does not reach the base Fragment handler.
        if (consumed) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Unbinds the service connection and drops any exception, including the one unbindService
     * throws when onPause has already unbound it.
     */
    @Override
    public void onDestroy() {
        try {
            getActivity().unbindService(serviceConnection);
        } catch (Exception ex) {
        }
        super.onDestroy();

    }

    /**
     * Clears the notifier listener and unbinds, so no callbacks reach this fragment while it is
     * not resumed.
     */
    @Override
    public void onPause() {
        paused = true;
        super.onPause();
        try {
            SyncNotifier2.clearListener();
            // Unbinds only after a completed connection, because serviceBound turns true only in
            // onServiceConnected. Failures are logged, not thrown.
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        super.onPause();
    }

    /**
     * Re-syncs the checkboxes if the views exist, registers for callbacks and starts the
     * asynchronous bind. service is set later by onServiceConnected.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (wifiCheck != null) {
            // These reads use the same V2/V3 mapping as showIdle and onOtherCheckClick.
            wifiCheck.setChecked(SyncSettings.isRemoveSunkV3(service));
            sdCheck.setChecked(SyncSettings.isRemoveSunkV2(service));
            DeviceState man = SyncManager.getInstance();
            if (man.hasWifi()) {
                otherCheck.setChecked(SyncSettings.isRemoveSunkV2(service));
            } else {
                otherCheck.setChecked(SyncSettings.isRemoveSunkV3(service));
            }
        }
        // The listener is registered before the bind, so callbacks can arrive while service is
        // still null.
        SyncNotifier2.setListener(SyncBaseFragment.this);
        Intent e = new Intent(getActivity(), ISyncrWiFiService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        getActivity().bindService(e, serviceConnection, Context.BIND_AUTO_CREATE);
        // Each resume clears the forced-exit flag, so only a forced state change after this point
        // makes the exit dialogs finish the activity.
        exitOnDone = false;
    }

    /**
     * Chooses the layout: browse mode shows the finished layout, a missing service or no running
     * sync shows idle, and a running sync leaves the layout to SyncNotifier2.repost. Exceptions
     * are dropped.
     */
    protected void updateViews() {
        try {
            if (WifiSyncController.getMode() == WifiSyncController.SyncMode.Browse) {
                showFinished();
            } else if (service == null) {
                showIdle();
            } else if (!ISyncrWiFiService.isSyncing()) {
                showIdle();
            } else {
                // During a sync, no layout is chosen here; the layout changes only through the
                // progress and status callbacks.
                SyncNotifier2.repost();
            }
        } catch (Exception ex) {
        }
    }
}
