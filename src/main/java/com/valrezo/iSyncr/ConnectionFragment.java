/*
 * The view is a single padded TextView built in code. refresh() fills it with the stored sync
 * status, then, when a WiFi host is current, a blank line, the host name and one line per entry of
 * getPlaylists().
 */
package com.valrezo.iSyncr;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;

import app.library.HostInfo;
import app.settings.SyncSettings;

/**
 * Nav page 4: the state of the WiFi connection to the desktop, that is the last sync status and
 * the host in use (name, address and port). refresh() reads them again.
 */
public class ConnectionFragment extends Fragment {
    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statusView = new TextView(getActivity());
        // This converts 16dp to pixels, which is 32 on a screen of density 2.0.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        statusView.setPadding(pad, pad, pad, pad);
        ISyncrApp.applyRegularFont(getActivity(), statusView);
        refresh();
        return statusView;
    }

    public void refresh() {
        // A refresh before the view exists, or after the fragment has lost its activity, does
        // nothing.
        if (statusView == null || getActivity() == null)
            return;
        StringBuilder text = new StringBuilder(SyncSettings.getSyncStatus(getActivity()));
        HostInfo host = ISyncrWiFiService.getCurrentHost();
        if (host != null) {
            text.append("\n\n").append(host.getName());
            // Every entry gets the same port, so an entry A on port 80 gives the line "A:80".
            for (String address : host.getPlaylists())
                text.append("\n").append(address).append(":").append(host.getPort());
        }
        statusView.setText(text);
    }
}
