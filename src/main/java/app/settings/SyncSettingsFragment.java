/*
 * Settings screen for sync options, built in code rather than from XML. onCreate writes a value
 * for each key through PreferenceStore.putSetting into the default SharedPreferences, then adds
 * the preferences to a new root screen. While resumed, the fragment listens for preference changes
 * and copies each changed value into PreferenceStore. When deleteAmazonKey changes and
 * SyncSettings.shouldDeleteAmazonKey returns true, it shows a dialog that can relaunch the
 * activity.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import app.velvetec.PreferenceStore;
import app.velvetec.StringUtils;
import app.preferences.PreferenceBuilder;

public class SyncSettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Each dependent preference is added after the preference it depends on, and setDependency is
	 * called after it joins the screen. Each dependent group sits in its own try block, so a
	 * failure drops only that preference and the rest are still added.
	 */
	private void addSyncPreferences(PreferenceScreen ps)
	{
		PreferenceBuilder eamp = new PreferenceBuilder(getActivity(), "aal");
		eamp.setTitle(ResourceStrings.get(Strings.aalTitle));
		eamp.setSummary(ResourceStrings.get(Strings.aalSummary));
		eamp.setDefaultValue(false);
		ps.addPreference(eamp.build());

		PreferenceBuilder sat = new PreferenceBuilder(getActivity(), "syncAmazonChecked");
		sat.setTitle(ResourceStrings.get(Strings.syncAmazonTitle));
		sat.setSummary(ResourceStrings.get(Strings.syncAmazonSummary));
		ps.addPreference(sat.build());

		try
		{
			EditTextPreference et1 = new EditTextPreference(getActivity());
			et1.setDialogTitle(ResourceStrings.get(Strings.amazonFolderDialogTitle));
			et1.setKey("amazonFolderName");
			ps.addPreference(et1);
			et1.setDependency("syncAmazonChecked");
			et1.setTitle(ResourceStrings.get(Strings.amazonFolderTitle));
			et1.setSummary(ResourceStrings.get(Strings.amazonFolderSummary));
			EditTextPreference ett = et1;
			// Reserved and empty names are rejected; an accepted name is stored through setText
			ett.setOnPreferenceChangeListener(( preference, newValue) -> {
                String n = StringUtils.sanitizeFileName((String) newValue);
                if (!n.equalsIgnoreCase(SyncSettings.getSyncrFolderName()) && !n.equalsIgnoreCase(SyncSettings.getSyncrFolderName3()))
                {
                    if (n.equals(""))
                        ActivityResults.showToast(ResourceStrings.get(Strings.emptyFolderNameMessage), 1);
                    else
                        ett.setText(n);
                } else
                    ActivityResults.showToast(ResourceStrings.get(Strings.reservedFolderNameMessage), 1);
                return false;
            });
		} catch (Exception e)
		{

		}

		try
		{
			PreferenceBuilder deleteAmazonKey = new PreferenceBuilder(getActivity(), "deleteAmazonKey");
			ps.addPreference(deleteAmazonKey.build());
			deleteAmazonKey.setDependency("syncAmazonChecked");
			deleteAmazonKey.setTitle(ResourceStrings.get(Strings.deleteAmazonTitle));
			deleteAmazonKey.setSummary(ResourceStrings.get(Strings.deleteAmazonSummary));
		} catch (Exception e)
		{

		}

		PreferenceBuilder otpa = new PreferenceBuilder(getActivity(), "reversesyncphotos");
		otpa.setTitle(ResourceStrings.get(Strings.reverseSyncPhotosTitle));
		otpa.setSummary(ResourceStrings.get(Strings.reverseSyncPhotosSummary));
		ps.addPreference(otpa.build());

		try
		{
			PreferenceBuilder deletePhotos = new PreferenceBuilder(getActivity(), "deletephotos");
			ps.addPreference(deletePhotos.build());
			deletePhotos.setDependency("reversesyncphotos");
			deletePhotos.setTitle(ResourceStrings.get(Strings.deletePhotosTitle));
			deletePhotos.setSummary(ResourceStrings.get(Strings.deletePhotosSummary));
		} catch (Exception e)
		{

		}

		PreferenceBuilder thisOne = new PreferenceBuilder(getActivity(), "reversesyncvideos");
		thisOne.setTitle(ResourceStrings.get(Strings.reverseSyncVideosTitle));
		thisOne.setSummary(ResourceStrings.get(Strings.reverseSyncVideosSummary));
		ps.addPreference(thisOne.build());

		try
		{
			PreferenceBuilder deleteVideos = new PreferenceBuilder(getActivity(), "deletevideos");
			ps.addPreference(deleteVideos.build());
			deleteVideos.setDependency("reversesyncvideos");
			deleteVideos.setTitle(ResourceStrings.get(Strings.deleteVideosTitle));
			deleteVideos.setSummary(ResourceStrings.get(Strings.deleteVideosSummary));
		} catch (Exception e)
		{

		}
	}

	private void initPreferences()
	{
		// All eight keys go through one editor and one apply call, which updates the in-memory
		// values at once and writes to disk in the background. What each key receives is decided
		// by PreferenceStore.putSetting.
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		PreferenceStore ps = PreferenceStore.getInstance();
		PreferenceStore.putSetting(ed, ps, "aal", false);
		PreferenceStore.putSetting(ed, ps, "syncAmazonChecked", false);
		PreferenceStore.putSetting(ed, ps, "deleteAmazonKey", false);
		PreferenceStore.putSetting(ed, ps, "reversesyncphotos", false);
		PreferenceStore.putSetting(ed, ps, "deletephotos", false);
		PreferenceStore.putSetting(ed, ps, "reversesyncvideos", false);
		PreferenceStore.putSetting(ed, ps, "deletevideos", false);
		PreferenceStore.putSetting(ed, ps, "amazonFolderName", "music");
		ed.apply();

		// The root screen is set on the fragment before addSyncPreferences runs. A failure inside
		// that call then still leaves a screen shown, holding whatever was added before it.
		PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(getActivity());
		setPreferenceScreen(rootScreen);

		try
		{
			addSyncPreferences(rootScreen);
		} catch (Exception e)
		{

		}
	}

	private void showDialogSafely(final DialogFragment dialog)
	{
		try
		{
			// Skipped while the activity is finishing. An IllegalStateException, which show raises
			// once the activity has saved its state, is swallowed, so the dialog is simply not
			// shown.
			if (!getActivity().isFinishing())
			{
				FragmentTransaction fragTrans = getActivity().getFragmentManager().beginTransaction();
				Fragment fragmentByTag = getActivity().getFragmentManager().findFragmentByTag("dialog");
				if (fragmentByTag != null)
				{
					fragTrans.remove(fragmentByTag);
				}
				fragTrans.addToBackStack(null);
				dialog.show(getActivity().getFragmentManager(), "dialog");
			}
		} catch (IllegalStateException e)
		{
		}
	}

	public void showDialogOnUiThread(final DialogFragment dialog)
	{
		// Posts the call to the UI thread, where fragment transactions and dialogs must run, so
		// callers may be on any thread.
		ThreadRunner.runOnUiThread(() -> showDialogSafely(dialog));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initPreferences();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				getActivity().finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistered here and registered again in onResume, so changes made while paused are not
		// mirrored into PreferenceStore.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		ISyncrApp.logValue(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences settings, String key)
	{
		// Boolean keys are read with a default of false and the folder name with a default of
		// empty string. Any other key is ignored here but still reaches the check below.
		switch(key)
		{
			case "reversesyncphotos":
			case "reversesyncvideos":
			case "syncAmazonChecked":
			case "aal":
			case "deletephotos":
			case "deletevideos":
			case "deleteAmazonKey":
				PreferenceStore.saveSetting(key, settings.getBoolean(key, false));
				break;
			case "amazonFolderName":
				PreferenceStore.saveSetting(key, settings.getString(key, ""));
				break;
			default:
		}
		try
		{
			// Only a change to deleteAmazonKey can open the restart dialog, and only when
			// SyncSettings.shouldDeleteAmazonKey returns true; exceptions from this check are
			// swallowed.
			if (key.equals("deleteAmazonKey"))
			{
				if (SyncSettings.shouldDeleteAmazonKey(getActivity()))
				{
					showDialogOnUiThread(RestartConfirmDialog.newInstance());
				}
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Restart prompt. The positive button only dismisses; the negative button clears the
	 * delete-key setting and relaunches.
	 */
	public static class RestartConfirmDialog extends DialogFragment
	{
		public static RestartConfirmDialog newInstance()
		{
			RestartConfirmDialog frag = new RestartConfirmDialog();
			return frag;
		}

		private void dismissDialog(DialogInterface dialog, int which)
		{
			ActivityResults.dismissSafely(getActivity(), dialog);
		}

		private void confirmRestart(DialogInterface dialog, int which)
		{
            // Dismisses, sets the delete-Amazon-key setting to false, then finishes the activity
            // and starts its own launching Intent again. getActivity() still returns the activity
            // after finish, since finishing does not detach the fragment at once.
            ActivityResults.dismissSafely(getActivity(), dialog);
            SyncSettings.setDeleteAmazonKey(getActivity().getApplicationContext(), false);
            getActivity().finish();
            startActivity(getActivity().getIntent());

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(ResourceStrings.get(Strings.restartDialogMessage))
					.setTitle(ResourceStrings.get(Strings.restartDialogTitle))
					.setPositiveButton(ResourceStrings.get(Strings.dialogPositiveLabel), ( dialog, id) -> dismissDialog(dialog, id)).setNegativeButton(ResourceStrings.get(Strings.dialogNegativeLabel), ( dialog, id) -> confirmRestart(dialog, id));
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
}
