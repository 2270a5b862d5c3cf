/*
 * Shows a start screen with two launch buttons and a checkbox. The primary button opens
 * ActivityMain's files page and the secondary button its home page, each followed by an analytics
 * event. The checkbox writes the inverse of its state to SyncSettings as the use-playlists
 * setting. The buttons act only when the host is an ActivityMain, and the checkbox only when the
 * fragment is attached.
 */
package app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ResourceStrings;

public class ToolsFragment extends Fragment
{
    /**
     * Set in onCreateView and pointing at the last inflated layout; headerText only gets its font
     * there and is given no text.
     */
    private CheckBox checkBox;
    private TextView headerText;
    private TextView footerText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        try
        {
            // Inflate the layout for this fragment
            final View contentView = inflater.inflate(LayoutIds.splashLayout, null);

            View primaryLaunchButton = contentView.findViewById(ViewIds.usbButton);
            View secondaryLaunchButton = contentView.findViewById(ViewIds.wifiButton);
            headerText = (TextView) contentView.findViewById(ViewIds.usbText);
            footerText = (TextView) contentView.findViewById(ViewIds.wifiText);

            footerText.setText(ResourceStrings.get(StringResIds.splashWifiText));

            ISyncrApp.applyRegularFont(getActivity(), headerText);
            ISyncrApp.applyRegularFont(getActivity(), footerText);

            primaryLaunchButton.setOnClickListener(v -> onPrimaryButtonClick(v));
            secondaryLaunchButton.setOnClickListener(v -> onSecondaryButtonClick(v));

            checkBox = (CheckBox) contentView.findViewById(ViewIds.splashCheckBox);
            checkBox.setText(ResourceStrings.get(StringResIds.splashCheckBoxText));
            ISyncrApp.applyRegularFont(getActivity(), checkBox);

            checkBox.setOnCheckedChangeListener((o, b) -> onOptionToggled(o, b));

            return contentView;
        } catch (Exception e)
        {
        }
        // Reached only when setup threw, for example from a view id missing in the layout;
        // returning null leaves the fragment without UI.
        return null;
    }

    private void onPrimaryButtonClick(View view)
    {
        Activity _activity = getActivity();
        // Navigation happens only when the host is ActivityMain, and the analytics event is sent
        // after the page switch.
        if (_activity != null && _activity instanceof ActivityMain)
        {
            ((ActivityMain) _activity).showFilesPage();
            AnalyticsEvents.sendSplashUsbEvents();
        }
    }

    private void onSecondaryButtonClick(View view)
    {
        Activity _activity = getActivity();
        if (_activity != null && _activity instanceof ActivityMain)
        {
            ((ActivityMain) _activity).showHomePage();
            AnalyticsEvents.sendSplashWifiEvents();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up closes the hosting activity; other items return false.
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                getActivity().finish();
                return true;
            }
            default:
            { }
        }
        return false;
    }

    /**
     * Checked means playlists are off: checking calls setUsePlaylists(a, false) and unchecking
     * calls it with true; a detached fragment writes nothing.
     */
    private void onOptionToggled(CompoundButton button, boolean checked)
    {
        Activity a = getActivity();
        if (a != null)
        {
            SyncSettings.setUsePlaylists(a, !checked);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume logs the message "Splash".
        ISyncrApp.logMessage("Splash");
    }
}
