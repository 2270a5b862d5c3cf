/*
 * Settings screen that shows boolean options and keeps them in step with PreferenceStore. onCreate
 * records a display-width check and the library state. On each resume the screen writes five keys
 * through PreferenceStore.putBoolean into the default shared preferences, rebuilds itself
 * according to device capabilities and library readiness, and registers itself as listener.
 * onSharedPreferenceChanged then copies each toggled value of those five keys back into
 * PreferenceStore.
 */
package app.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.StorageDirs;

import app.velvetec.DeviceCapabilities;
import app.velvetec.PreferenceStore;

import app.preferences.PreferenceBuilder;

import state.LibraryState;
import state.LibraryStateProvider;

public class SettingsFragment3 extends PreferenceFragment implements OnSharedPreferenceChangeListener
{
    /**
     * False when the default display is narrower than 720 pixels, true otherwise.
     */
    private boolean tablet;
    private LibraryState mediaState;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tablet = true;
		mediaState = null;
		        
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
        // Display.getWidth returns pixels, so a 1080-pixel-wide display keeps tablet true and a
        // 480-pixel one sets it false.
        if(display.getWidth() < 720)
        	tablet = false;
        
        mediaState = LibraryStateProvider.get();
	}

	class ExternalLinkListener implements OnPreferenceClickListener
    {
        /**
         * Enables the setting through SyncSettings before opening the link; returning true marks
         * the click as handled.
         */
        public boolean onPreferenceClick(Preference pref)
        {
            SyncSettings.setSn2nEnabled(getActivity(), true);
            StorageDirs.openLink(getActivity());            
            return true;
        }    	
    }
	
	public boolean onOptionsItemSelected(MenuItem i)
	{
		int id = i.getItemId();
		switch(id)
		{
			case android.R.id.home:
			{
				getActivity().finish();
				return true;
			}
		}
		
		// Other menu items return false so the hosting activity can handle them.
		return false;
	}
	
 	public void onResume()
    {
        super.onResume();

        // The screen is rebuilt on every resume so the capability and library-state checks are
        // evaluated again.
        PreferenceScreen screen = buildScreen();
        setPreferenceScreen(screen);                   
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);        
		ISyncrApp.logValue(this);
    }

 	private PreferenceScreen buildScreen()
 	{
		// The keys are written before the screen is built so the preferences created below find
		// them already set; apply commits them asynchronously.
		Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

		PreferenceStore mPS = PreferenceStore.get();
		PreferenceStore.putBoolean(edit, mPS, "autoclean", true);
		PreferenceStore.putBoolean(edit, mPS, "forceplaylists", true);
		PreferenceStore.putBoolean(edit, mPS, "fixupAAC", false);
		PreferenceStore.putBoolean(edit, mPS, "show_notifications2", false);
		PreferenceStore.putBoolean(edit, mPS, "mnk", false);

		edit.apply();
 		
 		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
 		
 		// The auto-clean option is added only when isAutoCleanSupported returns false.
 		if(!DeviceCapabilities.isAutoCleanSupported())
 		{
	 		PreferenceBuilder autoClean = new PreferenceBuilder(getActivity(), "autoclean");
	 		autoClean.setDefaultValue(true);
	 		autoClean.setTitle(ResourceStrings.get(StringResIds.autoCleanTitle));
	 		autoClean.setSummary(ResourceStrings.get(StringResIds.autoCleanSummary));
	 		autoClean.setPersistent(true);
	 		screen.addPreference(autoClean.build());
 		}
		// The force-playlists option appears only while the library state is not ready.
		if(!mediaState.isReady())
 		{                
	 		PreferenceBuilder forceplaylists = new PreferenceBuilder(getActivity(), "forceplaylists");
	 		forceplaylists.setDefaultValue(false);
	 		forceplaylists.setTitle(ResourceStrings.get(StringResIds.forcePlaylistsTitle));
	 		forceplaylists.setSummary(ResourceStrings.get(StringResIds.forcePlaylistsSummary));
	 		forceplaylists.setPersistent(true);
	 		screen.addPreference(forceplaylists.build());
 		}
 		
		{
	 		PreferenceBuilder fixupAAC = new PreferenceBuilder(getActivity(), "fixupAAC");
	 		fixupAAC.setDefaultValue(false);
	 		fixupAAC.setTitle(ResourceStrings.get(StringResIds.fixupAacTitle));
	 		fixupAAC.setSummary(ResourceStrings.get(StringResIds.fixupAacSummary));
	 		fixupAAC.setPersistent(true);
	 		screen.addPreference(fixupAAC.build());
		}

 		{
	 		PreferenceBuilder notifications = new PreferenceBuilder(getActivity(), "show_notifications2");
	 		notifications.setDefaultValue(false);
	 		notifications.setTitle(ResourceStrings.get(StringResIds.notificationsTitle));
	 		notifications.setSummary(ResourceStrings.get(StringResIds.notificationsSummary));
	 		notifications.setPersistent(true);
	 		screen.addPreference(notifications.build());
 		}
 		 		
 		{
 	 		// The link entry is a nested screen used as a clickable row and is given no key.
 	 		if(!DeviceCapabilities.showExternalLink())
 	 		{
	 			PreferenceScreen externalLink = getPreferenceManager().createPreferenceScreen(getActivity());
	 			externalLink.setOnPreferenceClickListener(new ExternalLinkListener());
	 			externalLink.setTitle(ResourceStrings.get(StringResIds.externalLinkTitle));
	 			externalLink.setSummary(ResourceStrings.get(StringResIds.externalLinkSummary));
	 			screen.addPreference(externalLink);
 	 		}
 	 		
		 	// Added regardless of capabilities, after the optional link entry.
		 	PreferenceBuilder mnk = new PreferenceBuilder(getActivity(), "mnk");
            mnk.setDefaultValue(false);
    		mnk.setTitle(ResourceStrings.get(StringResIds.mnkTitle));
    		mnk.setSummary(ResourceStrings.get(StringResIds.mnkSummary));
		 	screen.addPreference(mnk.build());
 		}
 	 		
 		return screen;
 	}
 	 	
 	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the five option keys are copied back; any other key is ignored, and false is the
        // fallback if the key has been removed.
        switch (key) {
            case "autoclean":
            case "forceplaylists":
            case "fixupAAC":
            case "show_notifications2":
            case "mnk":
                PreferenceStore.persist(
                        key,
                        sharedPreferences.getBoolean(key, false));
                break;
        }
    }

}
