/*
 * Lists the playlists that have members, taken from the media store and, when ConnectivityCheck
 * reports a connection, from MediaPlaylistSync.PHONE_PLAYLISTS_URI, and exports the one the user
 * taps. onResume clears the list, starts PlaylistLoader on a new thread and shows a progress
 * dialog. The loader posts a PlaylistUpdater to the UI thread, which refills the shared playlists
 * list, refreshes the adapter and dismisses the dialog. A tap starts
 * ExportPlaylistService.startExport and removes the entry, while DelayedRefresh polls
 * ExportPlaylistService.exporting and dismisses the dialog once it turns false.
 */
package app.settings;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.mediastore.MediaStoreUtils;
import app.velvetec.CaseInsensitiveTreeMap;
import app.velvetec.ConnectivityCheck;
import com.valrezo.iSyncr.ExportPlaylistService;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.MediaPlaylistSync;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;
import tags.ContentDeleter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlaylistSelectorFragment extends ListFragment {

    /**
     * Static, so every instance shares the inflater most recently created in onCreate; getView
     * uses it to inflate new rows.
     */
    private static LayoutInflater inflater = null;
    private ProgressDialog pd = null;
    private PlaylistAdapter adapter = null;
    /**
     * The adapter's backing list. It is changed only on the UI thread: in onResume,
     * onListItemClick and PlaylistUpdater.
     */
    private List<TextHolder> playlists = new ArrayList<TextHolder>();

    /**
     * Dismiss the progress indicator.
     */
    private synchronized void dismissProgress() {
        try {
            // While an export is running the dialog is left showing; DelayedRefresh calls this
            // again after the export ends.
            if (!ExportPlaylistService.exporting) {

                if (pd != null) {
                    ActivityResults.dismissDialog(getActivity(), pd);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Waits in a background thread until no export is running, then
     * dismisses the progress indicator.
     */
    private void loadPlaylistsAsync() {
        // Despite its name, this loads no playlists; it only starts the thread that dismisses the
        // dialog after an export.
        Thread oThread = new Thread(new DelayedRefresh());
        oThread.start();
    }

    private class DelayedRefresh implements Runnable {


        @Override
        public void run() {
            try {
                // The 500 ms pause comes before the first check of exporting; in onListItemClick
                // this thread is started before startExport is called.
                Thread.sleep(500);
                do {
                    // Polls every 10 ms. Any exception, including a null activity once the
                    // fragment is detached, ends the thread silently and leaves the dialog
                    // showing.
                    Thread.sleep(10);
                } while (ExportPlaylistService.exporting);
                getActivity().runOnUiThread(new RefreshRunnable());
            } catch (Exception e) {
            }
        }
    }

    private class RefreshRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on the UI thread because DelayedRefresh posts it with runOnUiThread.
            dismissProgress();
        }
    }

    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Show a progress indicator. If one is currently showing it needs to be dismissed first.
     */
    private synchronized void showProgress() {
        // make sure no other progress indicator is present
        if (pd != null) {
            // Dismissing the previous dialog first keeps at most one dialog tracked in pd.
            ActivityResults.dismissDialog(getActivity(), pd);
            pd = null;
        }
        // create progress indicator
        pd = new ProgressDialog(getActivity());
        String resString = ResourceStrings.get(StringResIds.loadingMessage);
        pd.setMessage(resString);
        pd.setIndeterminate(true);
        // Not cancelable, so only dismissProgress closes it, and only while no export runs.
        pd.setCancelable(false);
        pd.show();
    }

    /*********************************************************************************************************************
     Active Activity Events
     *********************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityResults.showToast(ResourceStrings.get(StringResIds.exportStartedMessage), Toast.LENGTH_SHORT);

        inflater = LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View v = inflater.inflate(LayoutIds.resIdS, null);

            // The adapter wraps playlists itself, so later changes to the list appear after
            // notifyDataSetChanged.
            adapter = new PlaylistAdapter(getActivity(), LayoutIds.playlistSelectorRow, ViewIds.viewIdLowerYThird, playlists);
            setListAdapter(adapter);
            return v;
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            Activity a = getActivity();
            // Taps are ignored while an export runs or when the fragment has no activity.
            if (a != null && !ExportPlaylistService.exporting) {
                showProgress();
                loadPlaylistsAsync();
                // The item holds the playlist name, because PlaylistLoader keeps only names in
                // data; that name is shown in the toast and also passed to startExport as the
                // playlist id.
                TextHolder th = adapter.getItem(position);
                String resString = ResourceStrings.get(StringResIds.exportedMessageFormat);
                ActivityResults.showToast(String.format(resString, th.value), Toast.LENGTH_SHORT);
                // Removing the entry keeps it from being tapped again until the next onResume
                // reloads the list.
                playlists.remove(th);
                String playlistId = th.value;
                ExportPlaylistService.startExport(a, playlistId, "");
                notifyAdapterChanged();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setTextFilterEnabled(true);
        // The list stays empty until PlaylistUpdater fills it.
        playlists.clear();
        Thread thread = new Thread(new PlaylistLoader());
        thread.start();

        // The loader posts its result with runOnUiThread from a background thread, so
        // PlaylistUpdater runs after onResume returns and therefore after this dialog is shown.
        showProgress();

        // During an export PlaylistUpdater's dismissal does nothing, so DelayedRefresh is started
        // to close the dialog when the export finishes.
        if (ExportPlaylistService.exporting == true) {
            loadPlaylistsAsync();
        }
        ISyncrApp.logMessage("PlaylistSelector");
    }

    private class PlaylistAdapter extends ArrayAdapter<TextHolder> {

        PlaylistAdapter(Context context, int resource, int textViewResourceId, List<TextHolder> data) {
            super(context, resource, textViewResourceId, data);
        }

        class PlaylistViewHolder {
            TextView title = null;
            ImageView icon = null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                View row = convertView;
                TextHolder mt = getItem(position);
                PlaylistViewHolder pvh = null;
                // A new row is inflated and gets a holder stored as its tag; a recycled row reuses
                // the holder from its tag.
                if (row == null) {
                    row = inflater.inflate(LayoutIds.playlistSelectorRow, null);
                    pvh = new PlaylistViewHolder();
                    pvh.title = (TextView) row.findViewById(ViewIds.viewIdLowerYThird);
                    ISyncrApp.applyRegularFont(getActivity(), pvh.title);
                    pvh.icon = (ImageView) row.findViewById(ViewIds.viewIdWSecond);
                    pvh.icon.setVisibility(View.VISIBLE);
                    row.setTag(pvh);
                } else {
                    pvh = (PlaylistViewHolder) row.getTag();
                }
                pvh.title.setText(mt.value);
                pvh.icon.setImageResource(DrawableIds.drawableIdE);
                return row;
            } catch (Exception ex) {
            }
            // On any exception in building the row, null is returned.
            return null;
        }
    }

    private class PlaylistLoader implements Runnable {

        @Override
        public void run() {
            // The column order sets the indexes read below: 0 is the name and 1 is the id.
            String[] projection = new String[]{MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID};
            Cursor cursor = null;
            String name;
            int id;
            // Only the query runs under ContentDeleter.LOCK; the cursor is read after the lock is
            // released.
            synchronized (ContentDeleter.LOCK) {
                cursor = MediaStoreUtils.queryRows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null);
            }

            Map<String, Integer> playlistMap = new CaseInsensitiveTreeMap<Integer>();

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            name = cursor.getString(0);
                            id = cursor.getInt(1);
                            // Null names are skipped, and the first row for a name wins: a later
                            // row whose name the map already contains keeps the earlier id.
                            if (name != null && !playlistMap.containsKey(name)) {
                                playlistMap.put(name, id);
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            // The phone playlists go into the same map after the media store rows, so on a name
            // clash the media store id is the one kept.
            if (ConnectivityCheck.isConnected(getActivity())) {

                // also load phone playlists
                synchronized (ContentDeleter.LOCK) {
                    cursor = MediaStoreUtils.queryRows(MediaPlaylistSync.PHONE_PLAYLISTS_URI, projection, null);
                }
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                name = cursor.getString(0);
                                id = cursor.getInt(1);
                                if (name != null && !playlistMap.containsKey(name)) {
                                    playlistMap.put(name, id);
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            List<String> data = new ArrayList<String>();
            Iterator<? extends String> iterator = playlistMap.keySet().iterator();
            while (iterator.hasNext()) {
                String plname = iterator.next();
                // The member count comes from the media store members of plid, plus the phone
                // members under the same id when connected. For example, 0 plus 3 gives 3 and the
                // name is listed, while 0 in total drops it.
                int plid = playlistMap.get(plname).intValue();
                long count = MediaPlaylistSync.getMemberCount(getActivity(),
                        Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, plid + "/members"));
                if (ConnectivityCheck.isConnected(getActivity())) {
                    count += MediaPlaylistSync.getMemberCount(getActivity(),
                            Uri.withAppendedPath(MediaPlaylistSync.PHONE_PLAYLISTS_URI, plid + "/members"));
                }

                if (count > 0) {
                    data.add(plname);
                }
            }
            Activity a = getActivity();
            // The result is posted only if the activity still exists and is not finishing.
            if (a != null && a.isFinishing() == false) {
                a.runOnUiThread(new PlaylistUpdater(data));
            }
        }
    }

    private class PlaylistUpdater implements Runnable {

        List<String> data = null;

        public PlaylistUpdater(List<String> data) {
            super();
            this.data = data;
        }

        @Override
        public void run() {
            // The list is replaced as a whole, so entries removed by taps since onResume do not
            // linger.
            playlists.clear();
            for (String x : data) {
                TextHolder th = new TextHolder();
                th.value = x;
                playlists.add(th);
            }
            notifyAdapterChanged();
            dismissProgress();
        }
    }
}
