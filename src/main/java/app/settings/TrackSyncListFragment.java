/*
 * Lists the tracks of one playlist as a sync host sees them, each row marked with an icon for its
 * sync state, and explains a row's state in an alert when it is tapped. onCreate takes the
 * playlist and host options from saved state or the launching intent, and onConnected puts up a
 * progress dialog. onSessionChanged decides whether to request the list or just redraw, and
 * onTrackListLoaded swaps the store's contents and rebuilds the list. The playlist and the four
 * icon bitmaps are static, so the nested adapter and dialog fragment read them through static
 * getters.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.library.ConnectionState;
import app.library.HostInfo;
import app.library.ItemStatus;
import app.library.SyncFile;
import app.velvetec.BitmapUtils;

import com.valrezo.iSyncr.ActivityTrackSyncBrowser;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.sync.SyncError;
import listener.TrackListListener;
import listener.TrackListResult;

/**
 * Shows the tracks of one playlist on a host with a sync-status icon per row. Tracks are requested
 * through service.syncHostWithOption and arrive in onTrackListLoaded.
 */
public class TrackSyncListFragment extends SyncBaseFragment implements View.OnCreateContextMenuListener, TrackListListener {
    /**
     * Starts true, so the first usable session change requests the track list. onCreate sets it
     * again for a new playlist, and onSessionChanged clears it once it has sent a request.
     */
    private boolean needsReload = true;
    /**
     * The icon bitmaps are static, so they are decoded once and shared by every instance. The
     * static adapter reads them through the getters below.
     */
    private static Bitmap noIcon;
    private static Bitmap errorIcon;
    private static Bitmap yesIcon;
    private static Bitmap unknownIcon;
    private TrackListAdapter adapter = null;
    /**
     * Holds the latest loaded tracks. The adapter is filled from it in populateList.
     */
    private TrackItemStore trackStore = new TrackItemStore();
    /**
     * Static, so the static ProgressDialogFragment can read the playlist name through getPlaylist.
     */
    private static SyncFile playlist;
    private static boolean loadPending;
    /**
     * Created at most once per fragment, in onConnected. It is dismissed when the track list
     * arrives.
     */
    private ProgressDialogFragment progressDialog;


    static Bitmap getNoIcon( )
    {
        return noIcon;
    }

    static Bitmap getErrorIcon( )
    {
        return errorIcon;
    }

    static SyncFile getPlaylist()
    {
        return playlist;
    }

    static Bitmap getUnknownIcon()
    {
        return unknownIcon;
    }

    static Bitmap getYesIcon()
    {
        return yesIcon;
    }


    /**
     * The first call builds the adapter and wires up the list. Later calls only refill the
     * existing adapter from the store.
     */
    private void populateList() {
        if (adapter == null) {
            // All four icons are decoded together, so a non-null noIcon means the others are set
            // too.
            if (noIcon == null) {
                noIcon = BitmapUtils.drawableToBitmap(getResources().getDrawable(DrawableIds.drawableIdG));
                yesIcon = BitmapUtils.drawableToBitmap(getResources().getDrawable(DrawableIds.drawableIdJ));
                errorIcon = BitmapUtils.drawableToBitmap(getResources().getDrawable(DrawableIds.drawableIdH));
                unknownIcon = BitmapUtils.drawableToBitmap(getResources().getDrawable(DrawableIds.drawableIdI));
            }
            setupViews();
            fileList.setOnCreateContextMenuListener(this);
            fileList.setTextFilterEnabled(true);
            List<SyncError> items = trackStore.getItems();
            // getItems returns a copy, so later changes to the store reach the list only through
            // updateAdapter.
            adapter = new TrackListAdapter(getActivity(), LayoutIds.layoutHistoryItem, ViewIds.viewIdBThird, items);
            fileList.setAdapter(adapter);
            fileList.setTextFilterEnabled(true);
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long duration) {
                    // The position is passed on, and onTrackClicked uses it as the store key.
                    onTrackClicked(fileList, view, position, duration);
                }
            });
        } else {
            trackStore.updateAdapter(adapter);
        }
    }

    @Override
    protected boolean hasPendingFiles() {
        return false;
    }

    @Override
    protected void onSyncStarted() {
        showIdle();
    }

    /**
     * The dialog is shown only if none exists yet and the activity is still alive. Finally, the
     * service is asked to publish its hosts.
     */
    @Override
    protected void onConnected() {
        if (paused) {
            updateViews();
        }
        if (progressDialog == null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                progressDialog = new ProgressDialogFragment();
                ((ActivityTrackSyncBrowser) activity).showDialogFragment(progressDialog);
            }
        }
        service.publishHosts();
    }

    @Override
    protected boolean isSdCardRequired() {
        return false;
    }

    @Override
    public synchronized void onTrackListLoaded(TrackListResult result) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty playlist has nothing to show, so tell the user and close
            if (result.tracks.size() <= 0) {
                String msgFormat = ResourceStrings.get(StringResIds.emptyPlaylistFormat);
                // The message format is filled with the playlist's name.
                ActivityResults.showToast(String.format(msgFormat, playlist.name), 1);
                getActivity().finish();
            }
            // The map's keys are what statusAt looks up, and they are matched against clicked row
            // positions.
            trackStore.replaceAll(result.tracks);
            populateList();
        }catch(Exception e)
        {
            // eat
        }
    }

    @Override
    public void onSessionChanged(ConnectionState state) {
        syncState = state;
        if (syncOptions != null && playlist != null) {
            if (!needsReload && (trackStore.getItems().size() != 0 || loadPending)) {
                if (!loadPending) {
                    populateList();
                }
            } else {
                needsReload = false;
                service.syncHostWithOption(syncOptions, playlist, 1);
            }
        }
    }

    @Override
    protected void onDisconnected() {

    }


    @Override
    protected void refreshStatus() {

    }

    @Override
    public synchronized void onHostsListChanged(List<HostInfo> hostInfo) {

    }

    @Override
    public synchronized void onHostInfoChanged(HostInfo hostInfo) {

    }


    /**
     * Saved state wins over the intent, so a recreated fragment keeps the playlist it had. The
     * keys match those written in onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = getActivity().getIntent();
            // This local shadows the static field, so the identity check below can compare the
            // incoming playlist with the stored one.
            SyncFile playlist;
            if (savedInstanceState != null) {
                playlist = (SyncFile) savedInstanceState.getParcelable("Playlist");
                syncOptions = (HostInfo) savedInstanceState.getParcelable("HostInfo");
            } else {
                playlist = (SyncFile) intent.getParcelableExtra("Playlist");
                syncOptions = (HostInfo) intent.getParcelableExtra("HostInfo");
            }

            // This is a reference comparison. A playlist read fresh from a Parcel is a new object,
            // so it also sets needsReload.
            if (this.playlist == null || this.playlist != playlist) {
                needsReload = true;
            }
            this.playlist = playlist;

            // The cast assumes the host activity is an AppCompatActivity. A failure here, or a
            // missing action bar, ends in the catch below.
            if (this.playlist != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(this.playlist.name);
            }
        } catch (final Exception e) {
            // eat
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This sets the base-class fields that populateList and the other views rely on. It
        // inflates with no parent, so the root's layout params come from the container that adds
        // it.
        panelRoot = inflater.inflate(LayoutIds.resIdG, null);
        fileList = (ListView) panelRoot.findViewById(ViewIds.viewIdLowerRSecond);
        contentView = panelRoot.findViewById(ViewIds.viewIdLowerQSecond);
        return panelRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        ISyncrApp.logMessage("TrackSync");
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Uses the same keys onCreate reads back.
        savedInstanceState.putParcelable("Playlist", playlist);
        savedInstanceState.putParcelable("HostInfo", syncOptions);
    }

    /**
     * A status of Unknown, which statusAt also returns for a missing key, shows nothing. Each of
     * the other listed statuses shows an alert with its own title and message. Statuses not listed
     * here, such as Yes, No, InProgress or Error, show nothing.
     */
    protected void onTrackClicked(ListView l, View v, int position, long id) {
        try {
            ItemStatus status = trackStore.statusAt(position);
            if (status != ItemStatus.Unknown) {
                if (status == ItemStatus.DRM) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(StringResIds.drmMessage))
                            .setTitle(ResourceStrings.get(StringResIds.drmTitle))
                            .setNeutralButton(ResourceStrings.get(StringResIds.ok), (dialog, id1) -> onDrmDialogClosed(dialog, id1));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (status == ItemStatus.ITLP) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(StringResIds.itlpMessage))
                            .setTitle(ResourceStrings.get(StringResIds.itlpTitle))
                            .setNeutralButton(ResourceStrings.get(StringResIds.ok), (dialog, id1) -> onItlpDialogClosed(dialog, id1));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (status == ItemStatus.Remote || status == ItemStatus.Url) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(StringResIds.remoteMessage))
                            .setTitle(ResourceStrings.get(StringResIds.remoteTitle))
                            .setNeutralButton(ResourceStrings.get(StringResIds.ok), (dialog, id1) -> onRemoteDialogClosed(dialog, id1));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (status == ItemStatus.Audible) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(StringResIds.audibleMessage))
                            .setTitle(ResourceStrings.get(StringResIds.audibleTitle))
                            .setNeutralButton(ResourceStrings.get(StringResIds.ok), (dialog, id1) -> onAudibleDialogClosed(dialog, id1));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (status == ItemStatus.NotFoundOnHost) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(StringResIds.notFoundOnHostMessage))
                            .setTitle(ResourceStrings.get(StringResIds.notFoundOnHostTitle))
                            .setNeutralButton(ResourceStrings.get(StringResIds.ok), (dialog, id1) -> onNotFoundDialogClosed(dialog, id1));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (status == ItemStatus.Checked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(StringResIds.checkedMessage))
                            .setTitle(ResourceStrings.get(StringResIds.checkedTitle))
                            .setNeutralButton(ResourceStrings.get(StringResIds.ok), (dialog, id1) -> onCheckedDialogClosed(dialog, id1));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (status == ItemStatus.LiteLimited) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(StringResIds.liteLimitedMessage))
                            .setTitle(ResourceStrings.get(StringResIds.liteLimitedTitle))
                            .setNeutralButton(ResourceStrings.get(StringResIds.ok), (dialog, id1) -> onLiteDialogClosed(dialog, id1));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }catch (Exception e)
        {
            // eat
        }
    }

    /**
     * Each of these close handlers ignores the button id and dismisses the dialog through
     * ActivityResults with the current activity.
     */
    private void onLiteDialogClosed(DialogInterface dialog, int id)
    {
        ActivityResults.dismissDialog(this.getActivity(), dialog);
    }

    private void onCheckedDialogClosed(DialogInterface dialog, int id)
    {
        ActivityResults.dismissDialog(this.getActivity(), dialog);
    }

    private void onNotFoundDialogClosed(DialogInterface dialog, int id)
    {
        ActivityResults.dismissDialog(this.getActivity(), dialog);
    }


    private void onAudibleDialogClosed(DialogInterface dialog, int id)
    {
        ActivityResults.dismissDialog(this.getActivity(), dialog);
    }


    private void onRemoteDialogClosed(DialogInterface dialog, int id)
    {
        ActivityResults.dismissDialog(this.getActivity(), dialog);
    }

    private void onItlpDialogClosed(DialogInterface dialog, int id)
    {
        ActivityResults.dismissDialog(this.getActivity(), dialog);
    }

    private void onDrmDialogClosed(DialogInterface dialog, int id)
    {
        ActivityResults.dismissDialog(this.getActivity(), dialog);
    }

    /**
     * getView below builds rows itself. The text view id passed to the superclass only matters to
     * ArrayAdapter's default view code.
     */
    private static class TrackListAdapter extends ArrayAdapter<SyncError> {
        private LayoutInflater inflater = null;

        TrackListAdapter(Context context, int resource, int textViewResourceId, List<SyncError> items) {
            super(context, resource, textViewResourceId, items);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Needs the TrackRowHolder tag that getView sets. Visibility is reset first because rows
         * are recycled: a row that last showed the progress bar gets its subtitle and icon back
         * before the status is applied.
         */
        public static void bindStatusIcon(ItemStatus itemStatus, View view) {
            TrackRowHolder trackRowHolder = (TrackRowHolder) view.getTag();
            trackRowHolder.subtitleView.setVisibility(View.VISIBLE);
            trackRowHolder.progressBar.setVisibility(View.GONE);
            trackRowHolder.statusIcon.setVisibility(View.VISIBLE);

            switch(itemStatus)
            {
                // InProgress hides the icon and shows the spinner instead.
                case InProgress:
                    trackRowHolder.statusIcon.setVisibility(View.GONE);
                    trackRowHolder.progressBar.setVisibility(View.VISIBLE);
                    break;
                case Yes:
                    trackRowHolder.statusIcon.setImageBitmap(getYesIcon());
                    break;
                // These statuses all share the error icon. Most of them also have their own alert
                // in onTrackClicked.
                case DRM:
                case Remote:
                case Url:
                case ITLP:
                case Audible:
                case NotFoundOnHost:
                case Error:
                case Checked:
                case LiteLimited:
                    trackRowHolder.statusIcon.setImageBitmap(getErrorIcon());
                    break;
                case Unknown:
                case DifferentSize:
                case Old:
                case Scheduled:
                    trackRowHolder.statusIcon.setImageBitmap(getUnknownIcon());
                    break;
                case No:
                    trackRowHolder.statusIcon.setImageBitmap(getNoIcon());
                    break;
                default:
                    break;
            }
        }

        /**
         * Uses the view-holder pattern. A new row is inflated and tagged with its child views
         * once, and recycled rows reuse the tag. Any exception returns null.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {
            try {
                SyncError item = (SyncError) getItem(position);

                TrackRowHolder trackRowHolder;
                if (row == null) {
                    row = inflater.inflate(LayoutIds.layoutHistoryItem, null);
                    trackRowHolder = new TrackRowHolder();
                    trackRowHolder.titleView = (TextView) row.findViewById(ViewIds.viewIdBThird);
                    trackRowHolder.subtitleView = (TextView) row.findViewById(ViewIds.viewIdK);
                    trackRowHolder.statusIcon = (ImageView) row.findViewById(ViewIds.viewIdLowerHSecond);
                    trackRowHolder.progressBar = (ProgressBar) row.findViewById(ViewIds.viewIdZSecond);

                    row.setTag(trackRowHolder);
                } else {
                    trackRowHolder = (TrackRowHolder) row.getTag();
                }


                trackRowHolder.titleView.setText(item.title);
                trackRowHolder.subtitleView.setText(item.subtitle);

                bindStatusIcon(item.status, row);
                return row;
            } catch (Exception e) {
                return null;
            }
        }

        class TrackRowHolder {
            TextView subtitleView;
            ImageView statusIcon;
            TextView titleView;
            ProgressBar progressBar;
        }
    }

    /**
     * Shows a cancelable, indeterminate spinner naming the static playlist. With no playlist it
     * dismisses itself and returns null, and with a finishing activity it only returns null.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            setCancelable(true);

            Activity activity = this.getActivity();

            if (activity != null && !activity.isFinishing() && getPlaylist() != null) {
                ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(String.format(ResourceStrings.get(StringResIds.loadingPlaylistFormat), getPlaylist().name));
                progressDialog.setIndeterminate(true);
                return progressDialog;
            } else if (getPlaylist() == null) {
                dismiss();
                return null;
            } else {
                return null;
            }
        }


    }

    /**
     * A TreeMap keeps the tracks in ascending key order, and that order becomes the row order in
     * the list. Every method is synchronized on the store.
     */
    private class TrackItemStore {
        private final TreeMap<Integer, SyncError> itemsById = new TreeMap();

        /**
         * A missing key yields Unknown rather than null.
         */
        public synchronized ItemStatus statusAt(int id) {
            ItemStatus status = ItemStatus.Unknown;
            if (this.itemsById.containsKey(Integer.valueOf(id))) {
                status = ((SyncError) this.itemsById.get(Integer.valueOf(id))).status;
            }
            return status;
        }

        public synchronized List<SyncError> getItems() {
            // Returns a new list, so callers cannot change the map through it.
            return new ArrayList(this.itemsById.values());
        }

        /**
         * Clears and re-adds every track, then notifies once, so the list redraws a single time
         * with the full new order.
         */
        public synchronized void updateAdapter(TrackListAdapter adapter) {
            adapter.clear();
            for (SyncError trackInfo :  itemsById.values()) {
                adapter.add(trackInfo);
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Clears before copying, so tracks missing from the new result do not linger.
         */
        public synchronized void replaceAll(Map<Integer, SyncError> error) {
            this.itemsById.clear();
            this.itemsById.putAll(error);
        }
    }

}
