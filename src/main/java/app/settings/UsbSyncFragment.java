/*
 * Shows a USB sync message with an action button. A click sends an analytics event and asks the
 * host activity to refresh. Each time the fragment resumes it logs "USBSync", and when the "sfsc"
 * setting is enabled it logs a second message and resets that setting.
 */
package app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrezo.iSyncr.ActivityCallback;
import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ResourceStrings;

public class UsbSyncFragment extends Fragment
{
    private View rootView;

    private void onActionClicked(View v)
    {
        Activity a = getActivity();
        // Clicks are ignored while the fragment has no activity. The host has to be an
        // ActivityMain for the cast to succeed.
        if (a != null)
        {
            ActivityCallback am = (ActivityMain) a;
            AnalyticsEvents.sendUsbGetIdesktopEvent();
            am.refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // inflate and return the layout view
            rootView = inflater.inflate(LayoutIds.usbSyncFragment, null);

            View actionBtn = rootView.findViewById(ViewIds.actionButton);
            actionBtn.setOnClickListener(v -> onActionClicked(v));

            int viewMessageId = ViewIds.messageText;
            TextView message = (TextView) rootView.findViewById(viewMessageId);
            // The italic font is applied first and then replaced by the regular font below, so the
            // regular font is what remains.
            if (message != null)
                ISyncrApp.applyItalicFont(getActivity(), message);

            message.setText(ResourceStrings.get(StringResIds.stringUsbSyncMessage));

            TextView messageDetail = (TextView) rootView.findViewById(ViewIds.detailText);
            if (messageDetail != null)
                messageDetail.setText(ResourceStrings.get(StringResIds.stringUsbSyncDetail));

            message = (TextView) rootView.findViewById(viewMessageId);
            if (message != null)
            {
                ISyncrApp.applyRegularFont(getActivity(), message);
            }

            return rootView;
        }
        catch (Exception ex)
        {
            // Any failure while building the view returns null, so the fragment shows no view.
            return null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ISyncrApp.logMessage("USBSync");
        if (SyncSettings.isSfscEnabled(getActivity()))
        {
            ISyncrApp.logMessage("1USBSync");
            SyncSettings.resetSfsc(getActivity());
        }
    }
}
