/*
 * Drives the Wi-Fi sync screen: it polls the device's Wi-Fi state, shows a prompt while Wi-Fi is
 * off or not connected, lists discovered desktop hosts, and after a host is picked shows that
 * host's playlists with a sync state per row. A Handler loop (message 1) reads Wi-Fi state on a
 * background thread and applies it on the UI thread, re-polling until a network is connected.
 * Discovery results arrive through onHostsLoaded into a static hosts list whose trailing null is
 * the manual-entry row, and a 10-second timer opens a chain of help cards when nothing answers.
 * Choosing a host sets pendingPrompt to 3 and asks the service for playlists, which come back
 * through onPlaylistLoaded into PlaylistModel and PlaylistAdapter; row taps schedule, move or
 * remove playlists through the service and reload the list.
 */
package app.settings;

import callbacks.WifiSyncListener;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.iSyncr.ActivityTrackSyncBrowser;
import com.valrezo.iSyncr.CustomTextView;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;
import com.valrezo.iSyncr.WiFi.WifiSyncController;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;
import com.valrezo.tools.DeviceStates.DeviceState;
import com.valrezo.tools.ui.PopupMenu;

import compat.WifiCompat;

import app.velvetec.ActivityResultHandler;
import app.velvetec.BitmapUtils;
import app.velvetec.DeviceCapabilities;

import menus.MenuSelection;

import app.library.ConnectionState;
import app.library.HostDiscovery;
import app.library.HostInfo;
import app.library.LibraryItem;
import app.library.PlaylistKind;
import app.library.StorageLocation;
import app.library.SyncAction;
import app.library.SyncFile;
import app.library.SyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class WifiSyncFragment extends SyncBaseFragment implements View.OnCreateContextMenuListener, WifiSyncListener
{
	/**
	 * Pushed to the controller in onCreate and to the service on every sync state change.
	 */
	WifiSyncController.SyncMode syncMode = WifiSyncController.SyncMode.Sync;
	/**
	 * Pending desktop-not-found timeout; created in startTimeoutTimer and cancelled in
	 * hideLoading, both synchronized on the fragment.
	 */
	Timer timer = null;
	/**
	 * Static, so discovered hosts outlive a recreated fragment; refreshHostList and updateHosts
	 * leave a null as its last entry, drawn as the manual-entry row.
	 */
	private static final List<HostInfo> hosts = new ArrayList<HostInfo>();
	private HostAdapter hostAdapter = null;
	/**
	 * Sent with each host sync request; set to empty in onCreate when neither saved state nor the
	 * intent carries one.
	 */
	private String playlistName = null;
	/**
	 * Written by readWifiState on a background thread and read on the UI thread by applyWifiState
	 * and onConnected.
	 */
	private boolean wifiConnected = false;
	private boolean wifiEnabled = false;
	private PlaylistAdapter playlistAdapter = null;
	private PlaylistModel playlistModel = new PlaylistModel();
	/**
	 * -1 before any panel, 0 while the host list shows, 1 while the playlist shows; lets
	 * showHostList and showPlaylistView skip repeated work.
	 */
	private int viewState = -1;
	/**
	 * Process-wide flag: false only until the first onCreate in this process, and onResume closes
	 * the activity while it is still false.
	 */
	private static Boolean created =false;
	/**
	 * Row icons are static and shared across instances, while the storage icons below are per
	 * instance; loadPlaylist rebuilds all of them when addIcon or sdCardIcon is null.
	 */
	private static Bitmap addIcon;
	private static Bitmap successIcon;
	private static Bitmap errorIcon;
	private static Bitmap scheduledIcon;
	private Bitmap sdCardIcon;
	private Bitmap internalIcon;
	private ListView listView;
	/**
	 * This class's own pause flag, separate from the base class's paused; scheduleWifiRefresh
	 * queues nothing while it is true.
	 */
	private boolean paused2;
	private PlaylistActionTask syncTask;

	private View wifiPromptView;
	private TextView headlineText;
	private TextView detailText;
	private TextView actionButton;
	/**
	 * Connecting dialog opened by connectToHost and closed by onPlaylistLoaded or refreshStatus.
	 */
	private ProgressDialogFragment progressDialog;
	private View loadingView;
	private TextView titleText;
	private TextView messageText;
	private TextView primaryButton;
	private TextView secondaryButton;
	private View buttonBar;
	private View hostsView;
	/**
	 * Set by triggerPromptDialog; while true, computeResult does not raise the upgrade prompt
	 * itself.
	 */
	private boolean scanning;
	/**
	 * Connecting dialog for a manually typed host; closed when onHostSelected receives a host.
	 */
	private ProgressDialogFragment pendingDialog;
	/**
	 * Popup currently offered for playlist actions.
	 */
	PopupMenu menu;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Records that onCreate ran in this process; onResume checks it.
		created = true;
		syncTask = new PlaylistActionTask( getActivity() );
		try
		{
			Intent intent = getActivity().getIntent();
			// Saved state wins over the intent so a recreated fragment keeps the playlist it
			// already had.
			if ( savedInstanceState != null )
			{
				playlistName = savedInstanceState.getString( "playlist" );
			}
			else
			{
				playlistName = intent.getStringExtra( "playlist" );
			}
			if ( playlistName == null )
			{
				playlistName = "";
			}
			// Any exception thrown above is swallowed, which also skips this call and leaves
			// playlistName as far as it got.
			WifiSyncController.setMode( syncMode );
		}
		catch ( Exception ex )
		{
		}
	}

	/**
	 * Inflates the panel without a parent and caches every view that the help cards, host list and
	 * playlist code later touch, so it has to run before onResume uses listView, loadingView and
	 * the card text views.
	 */
	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Set the main panel
		panelRoot = inflater.inflate( LayoutIds.wifiSyncFragment, null );

		// Set the file list
		fileList = panelRoot.findViewById( ViewIds.playlistList );

		// Set the content view
		contentView = panelRoot.findViewById( ViewIds.playlistContent );

		// Set the host list
		listView = panelRoot.findViewById( ViewIds.hostList );
		hostsView = panelRoot.findViewById( ViewIds.hostsPanel );
		TextView sub = hostsView.findViewById( ViewIds.title );
		sub.setText( ResourceStrings.get( StringResIds.hostListTitle ) );
		sub = hostsView.findViewById( ViewIds.subtitle );
		sub.setText( ResourceStrings.get( StringResIds.hostListMessage ) );
		// setIndeterminateTintList exists from API 21 on, hence this check and the TargetApi
		// annotation; the spinner is tinted opaque white.
		if(DeviceCapabilities.isLollipop())
		{
			ProgressBar spinner  = (ProgressBar)panelRoot.findViewById( ViewIds.progressSpinner );
			spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
		}
		loadingView = panelRoot.findViewById( ViewIds.messageCard );
		titleText = panelRoot.findViewById( ViewIds.cardTitle );
		messageText = panelRoot.findViewById( ViewIds.cardMessage );
		primaryButton = panelRoot.findViewById( ViewIds.cardPrimaryButton );
		secondaryButton = panelRoot.findViewById( ViewIds.cardSecondaryButton );
		buttonBar = panelRoot.findViewById( ViewIds.cardButtonBar );
		ISyncrApp.applyRegularFont( getActivity(), titleText );
		ISyncrApp.applyRegularFont( getActivity(), messageText );
		ISyncrApp.applyBoldFont( getActivity(), primaryButton );
		ISyncrApp.applyBoldFont( getActivity(), secondaryButton );
		// Rows are not focusable so taps reach the item click listener.
		listView.setItemsCanFocus( false );
		// A host row connects to that host; the trailing null row opens the address dialog through
		// connectToHost.
		listView.setOnItemClickListener( (adapter, view, position, id) -> onHostItemClick( adapter, view, position, id ) );

		return panelRoot;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(syncTask != null)
		{
			syncTask.notifyOnUi();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops new Wi-Fi polls from being queued; a message already in the queue still runs.
		paused2 = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Cancels any timeout timer or help card left over from before the pause.
		hideLoading();
		// Cleared before scheduleWifiRefresh, which does nothing while paused2 is true.
		paused2 = false;
		// Only false when no onCreate has run in this process; the activity is then closed instead
		// of showing a half-built screen.
		if(!created)
		{
			getActivity().finish();
			return;
		}
		// A delay of 0 starts the Wi-Fi check loop at once.
		scheduleWifiRefresh( 0 );
		// service comes from the base class; when it is bound, a sync already running is
		// reattached.
		if ( service != null )
		{
			// See if we were previously syncing
			resumeLastHost();
		}
		ISyncrApp.logMessage( "WiFiSync" );
		// The first-sync event is logged once, then the flag is cleared so later resumes skip it.
		if ( SyncSettings.isFirstWifiSync( getActivity() ) )
		{
			ISyncrApp.logMessage( "1WiFiSync" );
			SyncSettings.clearFirstWifiSync( getActivity() );
		}
		// pendingPrompt is replayed only when folder sync is off.
		if ( !SyncSettings.isSyncFolder() )
		{
			resumeState();
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putString( "playlist", playlistName );
	}

	/**
	 * Starts the 10-second desktop-not-found countdown unless the help card already shows.
	 * hideLoading first cancels any older timer, so at most one countdown is pending. The
	 * TimerTask runs on the Timer's own thread, which is why the card is posted back to the UI
	 * thread; the timer is cancelled when hosts arrive or the view switches.
	 */
	private synchronized void startTimeoutTimer()
	{
		Activity activity = getActivity();
		if ( activity != null && !activity.isFinishing() && loadingView.getVisibility() != View.VISIBLE )
		{
			hideLoading();
			timer = new Timer();
			timer.schedule( new TimerTask()
			{
				@Override
				public void run()
				{
					activity.runOnUiThread( () -> showTimeoutMessage() );
				}
			}, 10000 );
		}
	}

	/**
	 * Cancels the countdown and hides the help card; on narrow layouts it also brings back the
	 * host list header and list that showTimeoutMessage hid to make room.
	 */
	private synchronized void hideLoading()
	{
		Activity activity = getActivity();
		if ( activity != null && !activity.isFinishing() )
		{
			if ( shouldShowWifiWarning() )
			{
				panelRoot.findViewById( ViewIds.hostListHeader ).setVisibility( View.VISIBLE );
				listView.setVisibility( View.VISIBLE );
			}
			if ( timer != null )
			{
				timer.cancel();
				timer = null;
			}
			if ( loadingView != null )
			{
				loadingView.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Queues message 1, a Wi-Fi check, after delay milliseconds and drops any check already
	 * queued, so polls never pile up. Example: with Wi-Fi off, applyWifiState passes 100, so a
	 * fresh check follows about 100 ms after each one until Wi-Fi comes on. Nothing is queued
	 * while paused2 is true.
	 */
	private synchronized void scheduleWifiRefresh( long delay )
	{
		if ( !paused2 )
		{
			// Obtaining a message does not enqueue it, so the removal on the next line cannot
			// cancel this one.
			Message message = handler2.obtainMessage( 1 );
			handler2.removeMessages( 1 );
			handler2.sendMessageDelayed( message, delay );
		}
	}

	/**
	 * Firewall card, reached from the desktop-not-found card's secondary button; its own secondary
	 * button leads on to the manual connection card. All three cards share one set of views, so
	 * each call rebinds both buttons' text and listeners.
	 */
	protected void showFirewallHelp()
	{
		Activity activity = getActivity();
		if ( activity != null )
		{
			AnalyticsEvents.sendFirewallCardEvent();
			titleText.setText( ResourceStrings.get( StringResIds.firewallTitle ) );
			messageText.setText( ResourceStrings.get( StringResIds.firewallMessage ) );
			primaryButton.setText( ResourceStrings.get( StringResIds.openFirewallGuide ) );
			secondaryButton.setText( ResourceStrings.get( StringResIds.manualConnection ) );
			secondaryButton.setVisibility( View.VISIBLE );
			buttonBar.setVisibility( View.VISIBLE );
			primaryButton.setOnClickListener( (view) ->
			{
				// The support page opens only when hosted by the main activity; a missing handler
				// for it is ignored.
				if ( activity != null && activity instanceof ActivityMain )
				{
					try
					{
						PremiumFacade.showSupportDialog( activity, "http://www.vendor.example/WiFi_iSyncr/iSyncr_WiFi_Firewall_Windows" );
						AnalyticsEvents.sendFirewallPageEvent();
					}
					catch ( ActivityNotFoundException e )
					{
					}
				}
			} );
			secondaryButton.setOnClickListener( (view) -> onManualConnectionClick( view ) );

			// The card animates in with the theme animation resource before it becomes visible.
			loadingView.startAnimation( AnimationUtils.loadAnimation( activity, ResIds.themeId ) );
			loadingView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Called by the timeout timer when no desktop answered within 10 seconds. On narrow layouts
	 * the host list holding only the manual row is hidden so the card has room. The primary button
	 * offers the desktop download; the secondary opens firewall help.
	 */
	public void showTimeoutMessage()
	{
		Activity activity = getActivity();
		if ( activity != null )
		{
			AnalyticsEvents.sendDesktopNotFoundEvent();
			if ( shouldShowWifiWarning() )
			{
				panelRoot.findViewById( ViewIds.hostListHeader ).setVisibility( View.GONE );
				listView.setVisibility( View.GONE );
			}
			titleText.setText( ResourceStrings.get( StringResIds.desktopNotFoundTitle ) );
			messageText.setText( ResourceStrings.get( StringResIds.desktopNotFoundMessage ) );
			primaryButton.setText( ResourceStrings.get( StringResIds.getDesktop ) );
			secondaryButton.setText( ResourceStrings.get( StringResIds.firewallHelp ) );
			secondaryButton.setVisibility( View.VISIBLE );
			buttonBar.setVisibility( View.VISIBLE );
			primaryButton.setOnClickListener( (view) ->
			{
				if ( activity != null && activity instanceof ActivityMain )
				{
					((ActivityMain)activity).showDesktopDownload();
					AnalyticsEvents.sendWifiGetIdesktopEvent();
				}
			} );
			secondaryButton.setOnClickListener( (view) -> onFirewallHelpClick( view ) );

			loadingView.startAnimation( AnimationUtils.loadAnimation( activity, ResIds.themeId ) );
			loadingView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Last card in the chain: the primary button opens the manual connection tutorial, the
	 * secondary mails the log.
	 */
	protected void showManualConnectionHelp()
	{
		Activity activity = getActivity();
		if ( activity != null )
		{
			AnalyticsEvents.sendManualCardEvent();
			titleText.setText( ResourceStrings.get( StringResIds.manualConnectionTitle ) );
			messageText.setText( ResourceStrings.get( StringResIds.manualConnectionMessage ) );
			primaryButton.setText( ResourceStrings.get( StringResIds.openManualGuide ) );
			secondaryButton.setText( ResourceStrings.get( StringResIds.sendLog ) );
			secondaryButton.setVisibility( View.VISIBLE );
			buttonBar.setVisibility( View.VISIBLE );
			primaryButton.setOnClickListener( (view) ->
			{
				try
				{
					PremiumFacade.showSupportDialog( activity, "http://www.vendor.example/iSyncr/Tutorials/Manual-Connection" );
					AnalyticsEvents.sendManualPageEvent();
				}
				catch ( ActivityNotFoundException e )
				{
				}
			} );
			// Mailing the log runs off the UI thread through ThreadRunner.runAsync.
			secondaryButton.setOnClickListener( (view) -> ThreadRunner.runAsync( () -> SupportMailer.sendLog( activity ) ) );

			loadingView.startAnimation( AnimationUtils.loadAnimation( activity, ResIds.themeId ) );
			loadingView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Switches to the host panel; skipped when already showing unless forceRefresh is set. Tells
	 * the main activity to set its refresh item to false, where the playlist view passes true.
	 */
	private void showHostList( boolean forceRefresh )
	{
		if ( forceRefresh || viewState != 0 )
		{
			Activity activity = getActivity();
			if ( activity != null && !activity.isFinishing() )
			{
				fileList.setVisibility( View.GONE );
				contentView.setVisibility( View.GONE );
				hostsView.setVisibility( View.VISIBLE );
				if ( wifiPromptView != null )
				{
					wifiPromptView.setVisibility( View.GONE );
				}
				// May start the timeout countdown when only the manual row is listed.
				refreshHostList();
				viewState = 0;
				((ActivityMain)activity).updateRefreshItem( false );
			}
		}
	}

	/**
	 * Makes sure the manual-entry null row exists, then starts the timeout countdown when it is
	 * the only entry. The adapter wraps the static list itself and is built once, so later changes
	 * only need notifyDataSetChanged. Example: [hostA, hostB, null] has size 3 and starts no
	 * countdown; [null] has size 1 and starts one.
	 */
	private void refreshHostList()
	{
		if ( hosts.size() == 0 )
		{
			hosts.add( null );
		}
		if ( hosts.size() < 2 )
		{
			startTimeoutTimer();
		}

		final Activity activity = getActivity();
		if ( activity != null && !activity.isFinishing() )
		{
			if ( hostAdapter == null )
			{
				hostAdapter = new HostAdapter( activity, LayoutIds.hostListItem, ViewIds.hostRowText, hosts );
				listView.setAdapter( hostAdapter );
			}
			hostAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Switches to the playlist panel once per visit; hideLoading first drops any countdown or help
	 * card.
	 */
	private void showPlaylistView()
	{
		if ( viewState != 1 )
		{
			hideLoading();
			panelRoot.setBackgroundResource( StringIds.playlistBackground );
			contentView.setVisibility( View.VISIBLE );
			fileList.setVisibility( View.VISIBLE );
			hostsView.setVisibility( View.GONE );
			if ( wifiPromptView != null )
			{
				wifiPromptView.setVisibility( View.GONE );
			}

			viewState = 1;

			ActivityMain activity = (ActivityMain)getActivity();
			if ( activity != null )
			{
				activity.updateRefreshItem( true );
			}
		}
	}

	/**
	 * Not-connected prompt. WifiCompat picks between the wireless settings screen and the Wi-Fi
	 * settings screen; only the latter intent gets FLAG_ACTIVITY_NEW_TASK. A missing settings
	 * activity is ignored.
	 */
	private void showWifiSettingsPrompt()
	{
		inflateWifiView();

		headlineText.setText( ResourceStrings.get( StringResIds.notConnectedTitle ) );
		detailText.setText( ResourceStrings.get( StringResIds.notConnectedMessage ) );
		actionButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				if ( handler2 != null )
				{
					try
					{
						Intent intent;
						if ( WifiCompat.usesWirelessSettings() )
						{
							intent = new Intent( "android.settings.WIRELESS_SETTINGS" );
							startActivity( intent );
							PremiumFacade.refreshPremium();
						}
						else
						{
							intent = new Intent( "android.settings.WIFI_SETTINGS" );
							intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							startActivity( intent );
							PremiumFacade.refreshPremium();
						}
					}
					catch ( ActivityNotFoundException e )
					{
					}
				}
			}
		} );
		actionButton.setText( ResourceStrings.get( StringResIds.openWifiSettings ) );
	}

	/**
	 * Wi-Fi-off prompt; its button posts message 2, which makes handler2 turn Wi-Fi on.
	 */
	private void showWifiEnablePrompt()
	{
		inflateWifiView();

		headlineText.setText( ResourceStrings.get( StringResIds.wifiOffTitle ) );
		detailText.setText( ResourceStrings.get( StringResIds.wifiOffMessage ) );
		actionButton.setOnClickListener( (view) -> onEnableWifiClick( view ) );
		actionButton.setText( ResourceStrings.get( StringResIds.turnOnWifi ) );
	}

	private void showConfirmDialog( Activity activity )
	{
		// Five-second message bar whose action calls onPromptAccepted; 5000 ms fits in the short
		// duration without overflow.
		new MessageBar.Builder( activity ).setOnActionListener( this::onPromptAccepted ).setMessage( ResourceStrings.get( StringResIds.promptMessage ) ).setActionText( ResourceStrings.get( StringResIds.promptAction ) ).setColor( StringIds.messageBarColor ).setDuration( ( short ) TimeUnit.SECONDS.toMillis( 5 ) ).show();
	}

	/**
	 * OK opens the store page for SyncSettings.cachedValue and dismisses; the negative button
	 * stores a flag through SyncSettings and dismisses through ActivityResults.
	 */
	public static class ConfirmDialogFragment extends DialogFragment
	{
		private void onEnableClicked( final ActivityMain activity, DialogInterface dialogInterface, int i )
		{
			SyncSettings.setShowRocketPlayer( activity, true );
			ActivityResults.dismissDialog( getActivity(), dialogInterface);
		}

		private void onConfirm( DialogInterface dialogInterface, int i )
		{
			SupportMailer.openMarketPage( SyncSettings.cachedValue );
			dismiss();
		}

		@Override
		public Dialog onCreateDialog( Bundle savedInstanceState )
		{
			// The activity is cast to the main activity; with no attached activity no dialog is
			// built and null is returned.
			final ActivityMain activity = (ActivityMain)getActivity();
			if ( activity != null )
			{
				// Use the Builder class for convenient dialog construction
				AlertDialog.Builder builder = new AlertDialog.Builder( activity );
				builder.setMessage( ResourceStrings.get( StringResIds.confirmMessage ) ).setTitle( ResourceStrings.get( StringResIds.confirmTitle ) ).setPositiveButton( "OK", (dialogInterface, i) -> onConfirm( dialogInterface, i ) ).setNegativeButton( ResourceStrings.get( StringResIds.confirmNegative ), (dialogInterface, i) -> onEnableClicked( activity, dialogInterface, i ) );
				// Create the AlertDialog object and return it
				return builder.create();
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * A ViewStub can be inflated only once because it replaces itself in the layout, so the prompt
	 * and its views are cached in fields and later calls only switch visibility. Every other panel
	 * is hidden so only the prompt shows.
	 */
	private void inflateWifiView()
	{
		if ( wifiPromptView == null )
		{
			ViewStub wifiStub = panelRoot.findViewById( ViewIds.wifiPromptStub );
			wifiStub.inflate();
			wifiPromptView = panelRoot.findViewById( ViewIds.wifiPrompt );
			actionButton = wifiPromptView.findViewById( ViewIds.wifiPromptButton );
			ISyncrApp.applyRegularFont( getActivity(), actionButton );
			headlineText = wifiPromptView.findViewById( ViewIds.title );
			detailText = wifiPromptView.findViewById( ViewIds.detail );
		}

		contentView.setVisibility( View.GONE );
		hostsView.setVisibility( View.GONE );
		wifiPromptView.setVisibility( View.VISIBLE );

		fileList.setVisibility( View.GONE );
	}

	/**
	 * True for phone layouts or screens under 481 dp wide: 480 dp returns true, while 600 dp
	 * returns true only when isPhoneLayout does.
	 */
	private boolean shouldShowWifiWarning()
	{
		return DeviceCapabilities.isPhoneLayout( getActivity() ) || DeviceCapabilities.getScreenWidthDp( getActivity() ) < 481;
	}

	/**
	 * Scans rows from index 1, skipping the select-all row at 0, and needs more than one row. True
	 * when settings force the SD card, or any scheduled or finished row targets the SD card, or
	 * targets Default while default storage resolves to the SD card. Example: default storage
	 * SDCard with one Scheduled row on Default returns true; Add rows never count.
	 */
	@Override
	protected boolean isSdCardRequired()
	{
		if ( playlistAdapter != null && playlistAdapter.getCount() > 1 )
		{
			if ( SyncSettings.alwaysUseSdCard( service ) )
			{
				return true;
			}

			DirectoryProvider directories = SyncManager.getInstance();
			boolean lookingForSdCard = SyncSettings.getDefaultStorage( service, directories ) == StorageLocation.SDCard;
			for ( int i = 1; i < playlistAdapter.getCount(); i++ )
			{
				SyncTask task = playlistAdapter.getItem( i );

				if ( task.action == SyncAction.Scheduled || task.action == SyncAction.FinishedWithErrors || task.action == SyncAction.FinishedWithNoErrors )
				{
					if ( task.location == StorageLocation.SDCard )
					{
						return true;
					}
					else if ( lookingForSdCard && task.location == StorageLocation.Default )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same scan as isSdCardRequired but for internal storage: true when settings force internal,
	 * or a scheduled or finished row targets internal, or targets Default while default storage
	 * resolves to internal.
	 */
	@Override
	protected boolean hasPendingFiles()
	{
		if ( playlistAdapter != null && playlistAdapter.getCount() > 1 )
		{
			if ( SyncSettings.alwaysUseInternal( service ) )
			{
				return true;
			}

			DirectoryProvider directories = SyncManager.getInstance();
			boolean lookingForInternal = SyncSettings.getDefaultStorage( service, directories ) == StorageLocation.Internal;
			for ( int i = 1; i < playlistAdapter.getCount(); i++ )
			{
				SyncTask task = playlistAdapter.getItem( i );

				if ( task.action == SyncAction.Scheduled || task.action == SyncAction.FinishedWithErrors || task.action == SyncAction.FinishedWithNoErrors )
				{
					if ( task.location == StorageLocation.Internal )
					{
						return true;
					}
					else if ( lookingForInternal && task.location == StorageLocation.Default )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Indeterminate connecting dialog; cancelling it calls finishRefresh on the main activity.
	 */
	public static class ProgressDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog( Bundle savedInstanceState )
		{
			ProgressDialog progressDialog = new ProgressDialog( getActivity() );

			progressDialog.setMessage( ResourceStrings.get( StringResIds.connecting ) );
			progressDialog.setIndeterminate( true );

			return progressDialog;
		}

		@Override
		public void onCancel( DialogInterface dialog )
		{
			ActivityMain activity = (ActivityMain)getActivity();
			if ( activity != null )
			{
				activity.finishRefresh();
			}
		}
	}

	/**
	 * Replays the flow held in pendingPrompt: 3 reconnects to the stored host, or falls back to
	 * state 4 and the host list when none is stored; 4 shows the host list; 0 and any other value
	 * do nothing.
	 */
	private void resumeState()
	{
		switch ( pendingPrompt )
		{
			case 0:
				break;
			case 3:
				if ( syncOptions != null )
				{
					connectToHost( syncOptions );
				}
				else
				{
					pendingPrompt = 4;
					showHostList( true );
				}
				break;
			case 4:
				showHostList( true );
				break;
		}
	}

	/**
	 * A null host shows the help dialog and logs a manual-connection failure; otherwise the
	 * manual-entry dialog is closed and the host connected. Any exception is logged and swallowed.
	 */
	@Override
	public synchronized void onHostSelected( HostInfo host )
	{
		try
		{
			if ( host == null )
			{
				showDialog( new HelpDialog() );
				AnalyticsEvents.sendManualFailEvent();
			}
			else
			{
				if ( pendingDialog != null )
				{
					try
					{
						// dismiss commits a fragment transaction, which throws
						// IllegalStateException once the activity has saved its state; the field
						// is cleared either way.
						pendingDialog.dismiss();
					}
					catch( IllegalStateException e )
					{

					}
					pendingDialog = null;
				}
				connectToHost( host );
				AnalyticsEvents.sendManualSuccessEvent();
			}
		}
		catch ( Exception ex )
		{
			Logger.logException( ex );
		}
	}

	/**
	 * A null host is the manual row and opens the address dialog. Otherwise, with a bound service
	 * and an attached main activity, the state becomes 3, the host is kept in syncOptions, one
	 * connecting dialog is shown and the service is asked for playlists, which arrive in
	 * onPlaylistLoaded. Without a service nothing happens.
	 */
	private void connectToHost( HostInfo host )
	{
		if ( host == null )
		{
			showDialog( new AddressDialog() );
		}
		else
		{
			final ISyncrWiFiService wifiService = service;
			final ActivityMain activity = (ActivityMain)getActivity();
			if ( wifiService != null && activity != null )
			{
				pendingPrompt = 3;
				if ( !activity.isFinishing() )
				{
					activity.updateRefreshItem( true );
				}
				syncOptions = host;
				// An open dialog is reused so repeated taps do not stack connecting dialogs.
				if ( progressDialog == null )
				{
					progressDialog = new ProgressDialogFragment();
					showDialog( progressDialog );
				}
				wifiService.syncHostWithMessage( syncOptions, playlistName );
			}
		}
	}

	public void addManualHost( String ip, String port )
	{
		if ( isValidIpAddress( ip ) && isValidPort( port ) )
		{
			if ( pendingDialog == null )
			{
				showDialog( pendingDialog = new ProgressDialogFragment() );
			}

			HostInfo hostInfo = new HostInfo( ip, port );
			ISyncrWiFiService wifiService = service;
			if ( wifiService != null )
			{
				wifiService.addNewHost( hostInfo );
			}
		}
		else
		{
			showDialog( new NoNetworkDialog() );
		}
	}

	private boolean isValidIpAddress( String ip )
	{
		String[] parts = ip.split( "\\." );
		if ( parts.length != 4 )
		{
			return false;
		}
		else
		{
			for ( int i = 0; i < parts.length; i++ )
			{
				if ( !isInRange( parts[ i ], 0, 255 ) ) { return false; }
			}
			return true;
		}
	}

	/**
	 * Bounds are inclusive; text that parseInt rejects, such as "" or "abc" or a value beyond int
	 * range, returns false.
	 */
	private boolean isInRange( String text, int min, int max )
	{
		try
		{
			int i = Integer.parseInt( text );
			if ( i >= min && i <= max )
			{
				return true;
			}
		}
		catch ( Exception ex )
		{
		}
		return false;
	}

	/**
	 * Accepts 1024 through 65535: "8080" passes, "80" and "70000" fail.
	 */
	private boolean isValidPort( String port )
	{
		return isInRange( port, 1024, 65535 );
	}

	/**
	 * Moves the main activity to its sync page and passes 2000 to showHappyMoment; other hosts get
	 * nothing.
	 */
	@Override
	protected void onSyncStarted()
	{
		Activity activity = getActivity();
		if ( activity instanceof ActivityMain )
		{
			((ActivityMain)activity).showSyncPage();
			PremiumFacade.showHappyMoment( (AppCompatActivity)activity, 2000 );
		}
	}

	/**
	 * Draws one row per host, keeping the title view in a ViewHolder tag so recycled rows skip
	 * findViewById. A null item gets the manual-entry label. Any exception yields a null row view.
	 */
	private class HostAdapter extends ArrayAdapter<HostInfo>
	{
		private LayoutInflater inflater = null;

		HostAdapter( Context context, int resource, int textViewResourceId, List<HostInfo> objects )
		{
			super( context, resource, textViewResourceId, objects );
			inflater = LayoutInflater.from( context );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			try
			{
				HostInfo hostInfo = getItem( position );
				ViewHolder holder = null;
				View view = convertView;

				// Create the view
				if ( view == null )
				{
					// Inflate the resource
					view = inflater.inflate( LayoutIds.hostRow, null );

					// Initialize a new holder
					holder = new ViewHolder();

					// Get the text view
					holder.nameView = view.findViewById( ViewIds.rowTitle );
					ISyncrApp.applyRegularFont( getContext(), holder.nameView );

					// Keep the holder around with the view
					view.setTag( holder );
				}
				else
				{
					holder = (ViewHolder)view.getTag();
				}
				String hostName = hostInfo != null ? hostInfo.getName() : ResourceStrings.get( StringResIds.addHostManually );
				// Set the host name
				holder.nameView.setText( hostName );

				return view;
			}
			catch ( Exception ex )
			{
				return null;
			}
		}

		class ViewHolder
		{
			TextView  nameView;
		}
	}

	/**
	 * The bounds check guards against positions that no longer fit the static list after it
	 * changed.
	 */
	private void onHostItemClick( AdapterView<?> adapter, View view, int position, long id )
	{
		if ( position >= 0 && position < hosts.size() )
		{
			connectToHost( hosts.get( position ) );
		}
	}

	/**
	 * Rows keyed by list position minus one, so position 0 maps to key -1. Example: putItem(3, t)
	 * stores under key 2 and getItem2(3) reads it back; getItem2(0) returns the select-all row.
	 * TreeMap ordering keeps select-all first in getItems, and when loaded keys run 0, 1, 2,
	 * adapter position i matches key i-1. Methods are synchronized because row updates come from
	 * menu callbacks and the action handler.
	 */
	private class PlaylistModel
	{
		// list position 0 is the select-all row, stored under key -1
		private final TreeMap<Integer, SyncTask> items = new TreeMap<>();

		/**
		 * Unknown keys give null.
		 */
		public synchronized SyncTask getItem2( int i )
		{
			i = i - 1;
			if ( items.containsKey( i ) )
			{
				return items.get( i );
			}
			else
			{
				return null;
			}
		}

		/**
		 * Returns a copy so the adapter does not hold the map's live values view.
		 */
		public synchronized List<SyncTask> getItems()
		{
			return new ArrayList<>( items.values() );
		}

		/**
		 * Refills the adapter in key order and notifies it.
		 */
		public synchronized void refreshAdapter( PlaylistAdapter adapter )
		{
			// off the main thread the adapter is dropped, so the call fails
			adapter = ( ( ISyncrApp.mainThreadId == Thread.currentThread().getId() ) ? adapter : null );
			adapter.clear();
			for ( SyncTask task : items.values() )
			{
				adapter.add( task );
			}
			adapter.notifyDataSetChanged();
		}

		/**
		 * Replaces all rows; a fresh select-all row with action Add and id -1 goes under key -1
		 * ahead of the loaded items.
		 */
		public synchronized void setItems( Map<Integer, SyncTask> items )
		{
			this.items.clear();
			SyncTask selectAll = new SyncTask();
			selectAll.item = new SyncFile( ResourceStrings.get( StringResIds.selectAll ), PlaylistKind.NotSmart, -1 );
			selectAll.action = SyncAction.Add;
			this.items.put( -1, selectAll );
			this.items.putAll( items );
		}

		public synchronized void putItem( int position, SyncTask task )
		{
			position = position - 1;
			items.remove( position );
			items.put( position, task );
		}
	}

	/**
	 * Adapter over a snapshot from PlaylistModel; row 0 is select-all and the rest show a
	 * playlist's name and sync state icons.
	 */
	private class PlaylistAdapter extends ArrayAdapter<SyncTask>
	{
		private LayoutInflater inflater = null;

		PlaylistAdapter( Context context, int resource, int textViewResourceId, List<SyncTask> objects )
		{
			super( context, resource, textViewResourceId, objects );
			inflater = LayoutInflater.from( context );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			try
			{
				SyncTask syncTask = getItem( position );

				ViewHolder holder = null;
				View view = convertView;

				// Create the view
				if ( view == null )
				{
					// Inflate the resource
					view = inflater.inflate( LayoutIds.playlistRow, null );

					// Initialize a new holder
					holder = new ViewHolder();

					// Get the text view
					holder.titleView = view.findViewById( ViewIds.rowTitle );

					// Get the icon views
					holder.primaryIcon = view.findViewById( ViewIds.primaryIcon );
					holder.secondaryIcon = view.findViewById( ViewIds.secondaryIcon );

					// Set up the in progress view
					holder.progressStub = view.findViewById( ViewIds.progressStub );
					holder.badgeView = view.findViewById( ViewIds.badge );

					// Keep the holder around with the view
					view.setTag( holder );
				}
				else
				{
					holder = (ViewHolder)view.getTag();
				}

				// styleFirstWord needs the activity, so rows are only filled while attached.
				Activity activity = getActivity();
				if ( activity != null )
				{
					// Row 0 reads select-all while any row is still Add and remove-all otherwise,
					// matching what showPlaylistMenu does on that tap.
					if ( position == 0 )
					{
						holder.primaryIcon.setVisibility( View.GONE );
						Spannable name = null;

						for ( int i = 1; i < getCount(); i++ )
						{
							if ( getItem( i ).action == SyncAction.Add )
							{
								name = CustomTextView.styleFirstWord( activity, ResourceStrings.get( StringResIds.selectAll ) );
								break;
							}
						}

						if ( name == null )
						{
							name = CustomTextView.styleFirstWord( activity, ResourceStrings.get( StringResIds.removeAll ) );
						}

						holder.titleView.setText( name );
					}
					else
					{

						Spannable  name = CustomTextView.styleFirstWord( activity, syncTask.item.name );

						holder.titleView.setText( name );
						updateItemState( syncTask.action, syncTask.location, view );
					}
				}
				return view;
			}
			catch ( Exception ex )
			{
				return null;
			}
		}

		/**
		 * Icons and badge are first made visible and the progress bar hidden because rows are
		 * recycled. InProgress shows only the progress bar; FinishedWithNoErrors shows success,
		 * FinishedWithErrors error, Add the add icon, Scheduled the scheduled icon. The secondary
		 * icon names the storage, internal or SD card, and is hidden for any other location.
		 */
		private void updateItemState( SyncAction action, StorageLocation location, View view )
		{
			Bitmap primaryIcon = null;
			Bitmap secondaryIcon = null;

			ViewHolder holder = (ViewHolder)view.getTag();
			holder.primaryIcon.setVisibility( View.VISIBLE );
			holder.secondaryIcon.setVisibility( View.VISIBLE );
			if ( holder.badgeView != null )
			{
				holder.badgeView.setVisibility( View.VISIBLE );
			}
			if ( holder.progressBar != null )
			{
				holder.progressBar.setVisibility( View.GONE );
			}
			if ( action == SyncAction.InProgress )
			{
				holder.primaryIcon.setVisibility( View.GONE );
				holder.secondaryIcon.setVisibility( View.GONE );
				if ( holder.badgeView != null )
				{
					holder.badgeView.setVisibility( View.GONE );
				}
				if ( holder.progressBar == null )
				{
					if ( holder.progressStub != null )
					{
						// The stub inflates on first use and the bar is kept in the holder for
						// later rows.
						holder.progressBar = (ProgressBar)holder.progressStub.inflate();
					}
				}
				if ( holder.progressBar != null )
				{
					holder.progressBar.setVisibility( View.VISIBLE );
				}
				return;
			}

			if ( action == SyncAction.FinishedWithNoErrors )
			{
				switch ( location )
				{
					case Internal:
						primaryIcon = successIcon;
						secondaryIcon = internalIcon;
						holder.primaryIcon.setImageBitmap( primaryIcon );
						holder.secondaryIcon.setImageBitmap( secondaryIcon );
						return;
					case SDCard:
						primaryIcon = successIcon;
						secondaryIcon = sdCardIcon;
						holder.primaryIcon.setImageBitmap( primaryIcon );
						holder.secondaryIcon.setImageBitmap( secondaryIcon );
						return;
					default:
						primaryIcon = successIcon;
						holder.primaryIcon.setImageBitmap( primaryIcon );
						holder.secondaryIcon.setVisibility( View.GONE );
						return;
				}
			}
			if ( action == SyncAction.FinishedWithErrors )
			{
				switch ( location )
				{
					case Internal:
						primaryIcon = errorIcon;
						secondaryIcon = internalIcon;
						break;
					case SDCard:
						primaryIcon = errorIcon;
						secondaryIcon = sdCardIcon;
						break;
					default:
						primaryIcon = errorIcon;
						holder.primaryIcon.setImageBitmap( primaryIcon );
						holder.secondaryIcon.setVisibility( View.GONE );
						return;
				}
				holder.primaryIcon.setImageBitmap( primaryIcon );
				holder.secondaryIcon.setImageBitmap( secondaryIcon );
				return;
			}
			if ( action == SyncAction.Add )
			{
				primaryIcon = addIcon;
				holder.primaryIcon.setImageBitmap( primaryIcon );
				holder.secondaryIcon.setVisibility( View.GONE );
				return;
			}
			if ( action == SyncAction.Scheduled )
			{
				switch ( location )
				{
					case Internal:
						primaryIcon = scheduledIcon;
						secondaryIcon = internalIcon;
						break;
					case SDCard:
						primaryIcon = scheduledIcon;
						secondaryIcon = sdCardIcon;
						break;
					default:
						primaryIcon = scheduledIcon;
						holder.primaryIcon.setImageBitmap( primaryIcon );
						holder.secondaryIcon.setVisibility( View.GONE );
						return;
				}
				holder.primaryIcon.setImageBitmap( primaryIcon );
				holder.secondaryIcon.setImageBitmap( secondaryIcon );
			}
		}

		class ViewHolder
		{
			TextView titleView;
			ImageView primaryIcon;
			public ImageView secondaryIcon;
			ViewStub progressStub;
			ProgressBar progressBar;
			View badgeView;
		}
	}

	/**
	 * Long-press path. With a writable SD card it runs the same action as a tap. Otherwise row 0
	 * opens the select-all menu and any other row opens the track browser for that playlist on the
	 * chosen host, after which the row is stored back and the list reloaded on the UI thread.
	 * Exceptions are swallowed.
	 */
	protected void handleItemClick( AdapterView<?> parent, View v, int position, long id )
	{
		try
		{
			final Activity activity = getActivity();
			if ( activity == null )
			{
				return;
			}

			DeviceState state = SyncManager.getInstance();
			if ( state == null )
			{
				return;
			}
			if ( state.hasSdCard() && state.isSdCardWritable() )
			{
				onPlaylistItemClicked( null, v, position, id );
				return;
			}
			else
			{
				if ( position == 0 )
				{
					showPlaylistMenu( v );
					return;
				}
				else
				{
					final SyncTask task = playlistModel.getItem2( position );
					// Open up the select screen
					try
					{
						Intent intent = new Intent();
						// The library cache is cleared so the browser loads fresh items.
						LibraryItem.clearCache();
						intent.setComponent( new ComponentName( service, ActivityTrackSyncBrowser.class ) );
						intent.putExtra( "Playlist", task.item );
						intent.putExtra( "HostInfo", (Parcelable)syncOptions );
						startActivity( intent );
					}
					catch ( ActivityNotFoundException e )
					{
					}
					playlistModel.putItem( position, task );
					activity.runOnUiThread( () -> refreshAfterRemove() );
				}
			}
		}
		catch ( Exception ex )
		{
		}
	}

	/**
	 * Premium only; otherwise an event is logged and a toast shown. Without a writable SD card it
	 * acts at once: when any row is Add, every row is scheduled to Default, else every row is
	 * removed and set back to Add. With a writable card a popup offers storage targets while any
	 * row is Add, or a single remove entry otherwise. Every branch rewrites rows through the model
	 * and reloads on the UI thread.
	 */
	private void showPlaylistMenu( View v )
	{
		final Activity activity = getActivity();
		if ( activity == null )
		{
			return;
		}

		if ( PremiumFacade.isPremium() )
		{
			DeviceState state = SyncManager.getInstance();
			boolean premium = state.hasSdCard() && state.isSdCardWritable();
			// without storage choices, toggle between scheduling all and removing all
			if ( !premium )
			{
				boolean hasAdd = false;
				for ( int i = 1; i < playlistAdapter.getCount(); i++ )
				{
					SyncTask task = playlistAdapter.getItem( i );
					if ( task.action == SyncAction.Add )
					{
						hasAdd = true;
						break;
					}
				}

				if ( hasAdd )
				{
					// The service is told first, then each row from index 1 is updated to match.
					service.syncHostWithMode( syncOptions, StorageLocation.Default );
					for ( int i = 1; i < playlistAdapter.getCount(); i++ )
					{
						SyncTask task = playlistAdapter.getItem( i );
						task.action = SyncAction.Scheduled;
						task.location = StorageLocation.Default;
						playlistModel.putItem( i, task );
					}

					activity.runOnUiThread( () -> refreshAfterScheduleDefault() );
				}
				else
				{
					service.syncManagerForHost( syncOptions );
					for ( int i = 1; i < playlistAdapter.getCount(); i++ )
					{
						SyncTask task = playlistAdapter.getItem( i );
						task.action = SyncAction.Add;
						task.location = StorageLocation.Default;
						playlistModel.putItem( i, task );
					}

					activity.runOnUiThread( () -> refreshAfterMarkAdd() );
				}
				return;
			}

			boolean hasAdd = false;
			for ( int i = 1; i < playlistAdapter.getCount(); i++ )
			{
				SyncTask task = playlistAdapter.getItem( i );
				if ( task.action == SyncAction.Add )
				{
					hasAdd = true;
					break;
				}
			}

			if ( hasAdd )
			{
				if ( premium )
				{
					menu = new PopupMenu( activity, 300 );
					menu.addItem( 0, ResourceStrings.get( StringResIds.syncToDefault ) );
					menu.addItem( 1, ResourceStrings.get( StringResIds.syncToInternal ) );
					menu.addItem( 2, ResourceStrings.get( StringResIds.syncToSdCard ) );
					menu.setOnItemSelectedListener( (p) -> applyScheduleChoice( 0, 1, 2, activity, p ) );
					menu.show( activity, v );
				}
				else
				{
					menu = new PopupMenu( activity, 300 );
					menu.addItem( 0, ResourceStrings.get( StringResIds.scheduleSync ) );
					menu.setOnItemSelectedListener( (p) -> applyScheduleAllDefault( activity, p ) );
					menu.show( activity, v );
				}
			}
			else
			{
				menu = new PopupMenu( activity, 300 );
				menu.addItem( 0, ResourceStrings.get( StringResIds.removeFromSync ) );
				menu.setOnItemSelectedListener( (p) -> applyAddToAll( activity, p ) );
				menu.show( getActivity(), v );
			}
		}
		else
		{
			ISyncrApp.logEvent( "Purchase", "SelectAll", "SelectAll", 0 );
			ActivityResults.showToast( ResourceStrings.get( StringResIds.premiumOnly ), 1 );
		}
	}

	/**
	 * Remove-all choice: the service drops the host's selections and each row goes back to Add on
	 * Default storage.
	 */
	private void applyAddToAll( Activity activity, MenuSelection p )
	{
		service.syncManagerForHost( syncOptions );
		for ( int i = 1; i < playlistAdapter.getCount(); i++ )
		{
			SyncTask task = playlistAdapter.getItem( i );
			task.action = SyncAction.Add;
			task.location = StorageLocation.Default;
			playlistModel.putItem( i, task );
		}
		activity.runOnUiThread( () -> refreshAfterMarkAll() );
	}

	/**
	 * showPlaylistMenu passes ids 0, 1 and 2 for Default, internal and SD card; an id matching
	 * none changes no row but still reloads the list.
	 */
	private void applyScheduleChoice( int defaultStorageId, int internalStorageId, int sdCardStorageId, Activity activity, MenuSelection p )
	{
		if ( p.getId() == defaultStorageId )
		{
			service.syncHostWithMode( syncOptions, StorageLocation.Default );
			for ( int i = 1; i < playlistAdapter.getCount(); i++ )
			{
				SyncTask task = playlistAdapter.getItem( i );
				task.action = SyncAction.Scheduled;
				task.location = StorageLocation.Default;
				playlistModel.putItem( i, task );
			}
		}
		else if ( p.getId() == internalStorageId )
		{
			service.syncHostWithMode( syncOptions, StorageLocation.Internal );
			for ( int i = 1; i < playlistAdapter.getCount(); i++ )
			{
				SyncTask task = playlistAdapter.getItem( i );
				task.action = SyncAction.Scheduled;
				task.location = StorageLocation.Internal;
				playlistModel.putItem( i, task );
			}
		}
		else if ( p.getId() == sdCardStorageId )
		{
			service.syncHostWithMode( syncOptions, StorageLocation.SDCard );
			for ( int i = 1; i < playlistAdapter.getCount(); i++ )
			{
				SyncTask task = playlistAdapter.getItem( i );
				task.action = SyncAction.Scheduled;
				task.location = StorageLocation.SDCard;
				playlistModel.putItem( i, task );
			}
		}

		activity.runOnUiThread( () -> refreshAfterScheduleTarget() );
	}

	/**
	 * Single schedule entry: every row is scheduled to Default storage.
	 */
	private void applyScheduleAllDefault( Activity activity, MenuSelection p )
	{
		service.syncHostWithMode( syncOptions, StorageLocation.Default );
		for ( int i = 1; i < playlistAdapter.getCount(); i++ )
		{
			SyncTask task = playlistAdapter.getItem( i );
			task.action = SyncAction.Scheduled;
			task.location = StorageLocation.Default;
			playlistModel.putItem( i, task );
		}

		activity.runOnUiThread( () -> refreshAfterScheduleAll() );
	}

	/**
	 * Each refreshAfter method only reloads the playlist from the model; they differ solely in
	 * which action posts them.
	 */
	private void refreshAfterRemove()
	{
		loadPlaylist();
	}

	private void refreshAfterMarkAdd()
	{
		loadPlaylist();
	}

	public void refreshAfterScheduleDefault()
	{
		loadPlaylist();
	}

	private void refreshAfterMarkAll()
	{
		loadPlaylist();
	}

	private void refreshAfterScheduleTarget()
	{
		loadPlaylist();
	}

	private void refreshAfterScheduleAll()
	{
		loadPlaylist();
	}

	/**
	 * Dropping the adapter makes the next loadPlaylist build a new one instead of refilling the
	 * old one.
	 */
	private void clearSelection()
	{
		syncOptions = null;
		playlistAdapter = null;
	}

	/**
	 * Handles taps on playlist rows: startAction wraps the anchor view and position in ActionArgs
	 * and hands it to the inherited dispatch, and computeResult performs the action for an
	 * ActionArgs. onPrepare and onResult do nothing.
	 */
	public class PlaylistActionTask extends ActivityResultHandler
	{
		public PlaylistActionTask( Activity activity )
		{
			super( "pbnui", activity , false, true, 0);
		}

		private class ActionArgs
		{
			int position;
			View anchorView;
		}

		public void startAction( View v, int position )
		{
			ActionArgs work = new ActionArgs();
			work.anchorView = v;
			work.position = position;
			dispatch( work );
		}

		/**
		 * Non-ActionArgs input, a detached fragment or any exception all end with null and no
		 * change.
		 */
		@Override
		protected Object computeResult( Object object )
		{
			if ( object instanceof ActionArgs )
			{
				ActionArgs args = (ActionArgs)object;
				try
				{
					final Activity activity = WifiSyncFragment.this.getActivity();
					if ( activity == null )
					{
						return null;
					}
					// Row 0 is select-all and opens the bulk menu.
					if ( args.position == 0 )
					{
						showPlaylistMenu( args.anchorView );
						return null;
					}

					DeviceState state = SyncManager.getInstance();
					// True when a writable SD card is present; chooses between a storage menu and
					// a direct toggle.
					boolean isOldModel = state.hasSdCard() && state.isSdCardWritable();
					final SyncTask task = playlistModel.getItem2( args.position );
					boolean showSnackbar = false;
					// When the upgrade snackbar applies, only the tapped playlist may stay
					// selected: every other row is reset to Add on Default. Example: A Scheduled
					// and B Add, tapping B resets A and sets showSnackbar because A was selected.
					if(SupportMailer.shouldShowUpgradeSnackbar())
					{
						for ( int i = 1; i < playlistAdapter.getCount(); i++ )
						{
							final SyncTask itemTask = playlistAdapter.getItem( i );
							// SyncTask.equals decides which row is the tapped one.
							if ( !task.equals( itemTask ) )
							{
								if ( itemTask.action != SyncAction.Add )
								{
									showSnackbar = true;
								}
								itemTask.action = SyncAction.Add;
								itemTask.location = StorageLocation.Default;
								playlistModel.putItem( i, itemTask );
							}
						}
					}

					// scanning is set by triggerPromptDialog, after which this path no longer
					// raises the prompt.
					if ( showSnackbar && !scanning && !isOldModel )
					{
						triggerPromptDialog();
					}

					// Without a writable card the tap toggles the row: an Add row is scheduled to
					// Default, with a toast only when no prompt was raised; any other row is
					// removed and goes back to Add.
					if ( !isOldModel )
					{
						if ( task.action == SyncAction.Add )
						{
							service.syncHostWithModeCallback( syncOptions, task.item, StorageLocation.Default );
							task.action = SyncAction.Scheduled;
							task.location = StorageLocation.Default;
							if ( !showSnackbar )
							{
								ActivityResults.showToast( String.format( ResourceStrings.get( StringResIds.scheduledDefault ), task.item.name ), 0 );
							}
						}
						else
						{
							service.syncHostWithCallback( syncOptions, task.item );
							task.action = SyncAction.Add;
							task.location = StorageLocation.Default;
						}
						playlistModel.putItem( args.position, task );
						// The reload is posted to the UI thread.
						ThreadRunner.runOnUiThread( () -> reloadAfterDelete() );
						return null;
					}

					// menu item ids; negative ids mark choices that are not offered
					menu = new PopupMenu( activity, 300 );
					// For an Add row with a writable card the ids end as Default 0, internal 1, SD
					// card 2, choose tracks 3, matching the addItem order once the swap below
					// runs.
					int defaultStorageChoice = 1;
					int internalStorageChoice = -1;
					int sdCardStorageChoice = 2;
					int playlistChoice = 3;
					int removeChoice = -1;
					if ( task.action == SyncAction.Add )
					{
						if ( isOldModel )
						{
							menu.addItem( 0, ResourceStrings.get( StringResIds.syncToDefault ) );
							menu.addItem( 1, ResourceStrings.get( StringResIds.syncToInternal ) );
							menu.addItem( 2, ResourceStrings.get( StringResIds.syncToSdCard ) );
						}
						else
						{
							menu.addItem( 0, ResourceStrings.get( StringResIds.scheduleSync ) );
							sdCardStorageChoice = -2;
							playlistChoice = 1;
							defaultStorageChoice = -1;
						}
						// The value held in defaultStorageChoice becomes the internal id, and
						// Default takes id 0.
						internalStorageChoice = defaultStorageChoice;
						defaultStorageChoice = 0;
					}
					else
					{
						// A selected row gets remove at 0, then moves to the storages it is not
						// on. Example: a row on Internal gets 1 for Default, kept from the initial
						// value, 2 for SD card and 3 for choose tracks, with internal disabled as
						// -1.
						menu.addItem( 0, ResourceStrings.get( StringResIds.removeFromSync ) );
						boolean storageChoicesAdded = false;
						if ( isOldModel )
						{
							switch ( task.location )
							{
								case Default:
								{
									menu.addItem( 1, ResourceStrings.get( StringResIds.syncToInternal ) );
									menu.addItem( 2, ResourceStrings.get( StringResIds.syncToSdCard ) );
									playlistChoice = 3;
									sdCardStorageChoice = 2;
									internalStorageChoice = 1;
									defaultStorageChoice = -1;
									storageChoicesAdded = true;
									break;
								}
								case Internal:
									menu.addItem( 1, ResourceStrings.get( StringResIds.syncToDefault ) );
									menu.addItem( 2, ResourceStrings.get( StringResIds.syncToSdCard ) );
									playlistChoice = 3;
									sdCardStorageChoice = 2;
									internalStorageChoice = -1;
									storageChoicesAdded = true;
									break;
								case SDCard:
									menu.addItem( 1, ResourceStrings.get( StringResIds.syncToDefault ) );
									menu.addItem( 2, ResourceStrings.get( StringResIds.syncToInternal ) );
									internalStorageChoice = 2;
									playlistChoice = 3;
									sdCardStorageChoice = -1;
									storageChoicesAdded = true;
									break;
								default:
									break;
							}
						}
						// When no storage entries were added, choose tracks moves to id 1 and
						// every storage id is disabled.
						if ( !storageChoicesAdded )
						{
							playlistChoice = 1;
							defaultStorageChoice = -1;
							internalStorageChoice = -1;
							sdCardStorageChoice = -1;
						}
						removeChoice = 0;
					}
					menu.addItem( playlistChoice, ResourceStrings.get( StringResIds.chooseTracks ) );
					// The lambda needs effectively final copies of the ids and args.
					final ActionArgs thisArgs = args;
					final boolean notify = showSnackbar;
					final int defIndex = defaultStorageChoice;
					final int intIndex = internalStorageChoice;
					final int sdIndex = sdCardStorageChoice;
					final int playIndex = playlistChoice;
					final int remIndex = removeChoice;
					menu.setOnItemSelectedListener( (p) -> applyMenuChoice( defIndex, task, notify, intIndex, sdIndex, playIndex, remIndex, thisArgs, p ) );
					menu.show( activity, args.anchorView );
				}
				catch ( Exception ex )
				{
				}
			}
			return null;
		}

		@Override
		protected void onPrepare( Object object )
		{

		}

		@Override
		protected void onResult( Object param, Object result )
		{

		}

		/**
		 * Compares the chosen id with each action id in turn; disabled actions carry negative ids
		 * that no menu entry uses. Storage choices schedule the playlist through the service and
		 * show a toast, or the upgrade prompt when showDialog is set; choose tracks opens the
		 * browser; remove sends the row back to Add. Each case ends by storing the row and
		 * reloading the list on the UI thread.
		 */
		private void applyMenuChoice( int defaultStorageChoice, SyncTask task, boolean showDialog, int internalStorageChoice, int sdCardStorageChoice, int playlistChoice, int removeChoice, ActionArgs args, MenuSelection p )
		{
			final Activity activity = WifiSyncFragment.this.getActivity();
			if ( activity == null || activity.isFinishing() )
			{
				return;
			}
			if ( p.getId() == defaultStorageChoice )
			{
				service.syncHostWithModeCallback( syncOptions, task.item, StorageLocation.Default );
				task.action = SyncAction.Scheduled;
				task.location = StorageLocation.Default;
				if ( !showDialog )
				{
					ActivityResults.showToast( String.format( ResourceStrings.get( StringResIds.scheduledDefault ), task.item.name ), 0 );
				}
				else
				{
					triggerPromptDialog();
				}
			}
			else if ( p.getId() == internalStorageChoice )
			{
				service.syncHostWithModeCallback( syncOptions, task.item, StorageLocation.Internal );
				task.action = SyncAction.Scheduled;
				task.location = StorageLocation.Internal;
				if ( !showDialog )
				{
					ActivityResults.showToast( String.format( ResourceStrings.get( StringResIds.scheduledInternal ), task.item.name ), 0 );
				}
				else
				{
					triggerPromptDialog();
				}
			}
			else if ( p.getId() == sdCardStorageChoice )
			{
				service.syncHostWithModeCallback( syncOptions, task.item, StorageLocation.SDCard );
				task.action = SyncAction.Scheduled;
				task.location = StorageLocation.SDCard;
				if ( !showDialog )
				{
					ActivityResults.showToast( String.format( ResourceStrings.get( StringResIds.scheduledSdCard ), task.item.name ), 0 );
				}
				else
				{
					triggerPromptDialog();
				}
			}
			else if ( p.getId() == playlistChoice )
			{
				LibraryItem.clearCache();
				try
				{
					Intent intent = new Intent();
					intent.setComponent( new ComponentName( service, ActivityTrackSyncBrowser.class ) );
					intent.putExtra( "Playlist", task.item );
					intent.putExtra( "HostInfo", (Parcelable)syncOptions );
					WifiSyncFragment.this.startActivity( intent );
				}
				catch ( ActivityNotFoundException e )
				{
				}
			}
			else if ( p.getId() == removeChoice )
			{
				service.syncHostWithCallback( syncOptions, task.item );
				task.action = SyncAction.Add;
				task.location = StorageLocation.Default;
			}

			playlistModel.putItem( args.position, task );
			activity.runOnUiThread( () -> reloadAfterSync() );
		}

		private void reloadAfterSync()
		{
			loadPlaylist();
		}

		private void reloadAfterDelete()
		{
			loadPlaylist();
		}
	}

	/**
	 * Tap path; the work goes through PlaylistActionTask.
	 */
	protected void onPlaylistItemClicked( ListView list, final View view, int index, long id )
	{
		syncTask.startAction( view, index );
	}

	/**
	 * Service reply to connectToHost: closes the connecting dialog and loads the rows, with the
	 * select-all row added by setItems. An empty result shows a message bar whose action opens a
	 * help link; otherwise the list is built or refreshed. Exceptions are swallowed.
	 */
	@Override
	public synchronized void onPlaylistLoaded( Map<Integer, SyncTask> playlist )
	{
		if ( playlistModel == null )
		{
			Logger.e( "no updating playlist because map is null" );
			return;
		}
		try
		{
			if ( progressDialog != null )
			{
				try
				{
					progressDialog.dismiss();
				}
				catch( IllegalStateException e )
				{

				}
				progressDialog = null;
			}
			playlistModel.setItems( playlist );
			// Checks the incoming map, not the model, which always holds the select-all row.
			if ( playlist.size() <= 0 )
			{
				if ( getActivity() != null )
				{
					new MessageBar.Builder( getActivity() ).setOnActionListener( (p) ->
					{
						try
						{
							// A failure to open the link is logged only.
							ActivityResults.openUrl( "http://goo.gl/0sV58" );
						}
						catch ( Throwable t )
						{
							Logger.logException( t );
						}
					} ).setMessage( ResourceStrings.get( StringResIds.noPlaylistsMessage ) ).setActionText( ResourceStrings.get( StringResIds.noPlaylistsAction ) ).setColor( StringIds.messageBarColor ).setDuration( (short)5000 ).show();
				}
			}
			else
			{
				loadPlaylist();
			}
		}
		catch ( Exception ex )
		{

		}
	}

	/**
	 * Acts only in state 3, after a host was chosen. The first call after clearSelection builds
	 * missing icons, switches to the playlist panel, runs setupViews and wires a new adapter over
	 * a snapshot of the model; later calls refill the existing adapter. Taps go to
	 * PlaylistActionTask and long presses to handleItemClick.
	 */
	private void loadPlaylist()
	{
		if ( pendingPrompt == 3 )
		{
			if ( playlistAdapter == null )
			{
				// The row icons are static, but a new instance starts with null storage icons, so
				// checking sdCardIcon too makes it rebuild them.
				if ( addIcon == null || sdCardIcon == null )
				{
					sdCardIcon = BitmapUtils.fromDrawable( getResources().getDrawable( DrawableIds.sdCard ) );
					internalIcon = BitmapUtils.fromDrawable( getResources().getDrawable( DrawableIds.internalStorage ) );
					addIcon = BitmapUtils.fromDrawable( getResources().getDrawable( DrawableIds.add ) );
					successIcon = BitmapUtils.fromDrawable( getResources().getDrawable( DrawableIds.success ) );
					errorIcon = BitmapUtils.fromDrawable( getResources().getDrawable( DrawableIds.error ) );
					scheduledIcon = BitmapUtils.fromDrawable( getResources().getDrawable( DrawableIds.scheduled ) );
				}

				showPlaylistView();
				setupViews();
				final ListView list = panelRoot.findViewById( ViewIds.playlistList );
				list.setOnCreateContextMenuListener( this );
				list.setTextFilterEnabled( true );

				List<SyncTask> playlist = playlistModel.getItems();

				Activity activity = getActivity();

				if ( activity != null )
				{
					playlistAdapter = new PlaylistAdapter( activity, LayoutIds.playlistRow, ViewIds.rowTitle, playlist );

					list.setAdapter( playlistAdapter );
					list.setTextFilterEnabled( true );
					list.setOnItemClickListener( (view, view2, index, id) -> onItemSelect( list, view, view2, index, id ) );
					list.setOnItemLongClickListener( (view, view2, index, id) -> onItemLongPress( view, view2, index, id ) );
				}
			}
			else
			{
				showPlaylistView();
				playlistModel.refreshAdapter( playlistAdapter );
			}
		}
	}

	/**
	 * Message 1 lands here: Wi-Fi state is read on a background thread, and HostDiscovery
	 * listeners are notified.
	 */
	private void triggerWifiCheck()
	{
		Activity activity = getActivity();
		if ( activity != null && !activity.isFinishing() )
		{
			ThreadRunner.runInBackground( () -> readWifiState() );
			HostDiscovery.notifyListeners();
		}
	}

	/**
	 * Connected means a non-empty SSID; a SecurityException while reading it is treated as
	 * connected. With no WifiManager or a check reported unsupported, both flags become true so
	 * the host list shows. The result is applied on the UI thread.
	 */
	private void readWifiState()
	{
		WifiManager wifiManager = (WifiManager)ISyncrApp.appContext.getSystemService( Context.WIFI_SERVICE );
		if ( wifiManager != null && !ActivityResults.isWifiCheckUnsupported( wifiManager ) )
		{
			wifiEnabled = wifiManager.isWifiEnabled();
			if ( wifiEnabled )
			{
				try
				{
					String ssid = wifiManager.getConnectionInfo().getSSID();
					wifiConnected = ssid != null && ssid.length() > 0;
				}
				catch ( SecurityException e )
				{
					wifiConnected = true;
				}
			}
			else
			{
				wifiConnected = false;
			}
		}
		else
		{
			wifiEnabled = true;
			wifiConnected = true;
		}
		ThreadRunner.runOnUiThread( () -> applyWifiState() );
	}

	/**
	 * Wi-Fi off clears the selection and hosts, shows the enable prompt and checks again in 100
	 * ms; on but not connected does the same with the settings prompt and 500 ms. Once connected
	 * the host list shows in state 0 or 4 and no further check is queued. Example: after Wi-Fi
	 * comes on, the next poll gets delay 0 and the loop stops.
	 */
	private void applyWifiState()
	{
		long delay;
		if ( !wifiEnabled )
		{
			clearSelection();
			hosts.clear();
			showWifiEnablePrompt();
			delay = 100;
		}
		else if ( !wifiConnected )
		{
			clearSelection();
			hosts.clear();
			showWifiSettingsPrompt();
			delay = 500;
		}
		else
		{
			if ( pendingPrompt == 0 || pendingPrompt == 4 )
			{
				showHostList( true );
			}
			delay = 0;
		}
		if ( delay != 0 )
		{
			scheduleWifiRefresh( delay );
		}
	}

	private void onItemSelect( ListView adapter, AdapterView<?> parent, View v, int index, long id )
	{
		onPlaylistItemClicked( adapter, v, index, id );
	}

	/**
	 * Returns false, leaving the long press unconsumed so the list may go on to its context menu,
	 * whose listener is this fragment.
	 */
	private boolean onItemLongPress( AdapterView<?> parent, View v, int index, long id )
	{
		handleItemClick( parent, v, index, id );
		return false;
	}

	/**
	 * Built without a looper argument, so it runs on the looper of the thread that creates the
	 * fragment. Message 1 runs a Wi-Fi check; message 2 turns Wi-Fi on, and the running poll loop
	 * reports the outcome.
	 */
	private final Handler handler2 = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			switch ( msg.what )
			{
				case 1:
					triggerWifiCheck();
					break;
				case 2:
					Activity activity = getActivity();
					if ( activity != null )
					{
						WifiManager wifiManager = (WifiManager)ISyncrApp.appContext.getSystemService( Context.WIFI_SERVICE );
						wifiManager.setWifiEnabled( true );
					}
					break;
			}
		}
	};

	/**
	 * Action of the message bar from showConfirmDialog: shows the upgrade snackbar while the
	 * activity is alive; errors are logged.
	 */
	private void onPromptAccepted( Parcelable p )
	{
		try
		{
			Activity activity = getActivity();
			if ( activity != null && !activity.isFinishing() )
			{
				SupportMailer.showUpgradeSnackbar( activity );
			}
		}
		catch ( Throwable t )
		{
			Logger.logException( t );
		}

	}

	/**
	 * Sets scanning, then posts the message bar to the UI thread.
	 */
	private void triggerPromptDialog()
	{
		Activity activity = getActivity();
		if ( activity != null && !activity.isFinishing() )
		{
			scanning = true;
			ThreadRunner.runOnUiThread( () -> showConfirmDialog( activity ) );
		}
	}

	/**
	 * Message 2 is handled by handler2, which enables Wi-Fi.
	 */
	private void onEnableWifiClick( View view )
	{
		if ( handler2 != null )
		{
			handler2.obtainMessage( 2 ).sendToTarget();
		}
	}

	/**
	 * Acts only with Wi-Fi enabled and connected. When the base class marks the fragment paused,
	 * views are rebuilt and playlists requested again for a host in state 3. Then hosts are
	 * published and any running sync is reattached.
	 */
	@Override
	protected void onConnected()
	{
		if ( wifiConnected && wifiEnabled )
		{
			if ( paused )
			{
				setupViews();
				if ( syncOptions != null && pendingPrompt == 3 )
				{
					service.syncHostWithMessage( syncOptions, playlistName );
				}
			}
			service.publishHosts();
			resumeLastHost();
		}
	}

	@Override
	protected void onDisconnected()
	{
	}

	/**
	 * Closes the connecting dialog; dismiss may throw IllegalStateException after the activity
	 * saved its state, and the field is cleared regardless.
	 */
	@Override
	protected void refreshStatus()
	{
		if ( progressDialog != null )
		{
			try
			{
				progressDialog.dismiss();
			}
			catch( IllegalStateException e )
			{

			}
			progressDialog = null;
		}
	}

	private void onFirewallHelpClick( View view )
	{
		showFirewallHelp();
	}

	private void onManualConnectionClick( View view )
	{
		showManualConnectionHelp();
	}

	/**
	 * State 4 first, so later replays and Wi-Fi checks keep showing the host list; then the dialog
	 * closes, the selection is dropped and the list is forced back.
	 */
	public void returnToHostList()
	{
		pendingPrompt = 4;
		refreshStatus();
		clearSelection();
		showHostList( true );
	}

	/**
	 * Reconnects to the remembered host, or falls back to the host list when none is kept.
	 */
	public void resumeSelectedHost()
	{
		if ( syncOptions != null )
		{
			connectToHost( syncOptions );
			return;
		}

		returnToHostList();
	}

	/**
	 * The list is applied on the UI thread through updateHosts.
	 */
	@Override
	public synchronized void onHostsLoaded( List<HostInfo> hosts )
	{
		Activity activity = getActivity();
		if ( activity != null && !activity.isFinishing() )
		{
			activity.runOnUiThread( () -> updateHosts( hosts ) );
		}
	}

	/**
	 * Replaces the static list when it holds only the manual row or the new list is non-empty, so
	 * an empty result keeps earlier hosts. Sorting uses HostInfo's natural order, and null is
	 * appended afterwards because sorting a list with null in it throws. Example: [hostA, null]
	 * with an empty result stays; [null] with an empty result stays [null] and refreshHostList
	 * starts the countdown.
	 */
	private void updateHosts( List<HostInfo> list )
	{
		try
		{
			if ( list.size() > 0 )
			{
				hideLoading();
				AnalyticsEvents.sendHostFoundEvent();
			}
			if ( hosts.size() < 2 || list.size() > 0 )
			{
				hosts.clear();
				hosts.addAll( list );
				Collections.sort( hosts );
				// trailing entry for manual host entry
				hosts.add( null );
			}
			refreshHostList();
		}
		catch ( Exception ex )
		{
			Logger.logException( ex );
		}
	}

	public void resetPlaylist()
	{
		returnToHostList();
	}

	/**
	 * Stores the state and pushes syncMode to the service; while the service is syncing, its host
	 * becomes syncOptions. Exceptions are swallowed.
	 */
	@Override
	public synchronized void onSyncStateChanged( ConnectionState connState )
	{
		try
		{
			syncState = connState;
			service.applySyncMode( syncMode );
			if ( ISyncrWiFiService.isSyncing() )
			{
				final HostInfo currentHost = this.syncState.hostInfo;
				if ( currentHost != null )
				{
					syncOptions = currentHost;
				}
			}
			if ( pendingPrompt == 0 )
			{
				if ( syncOptions != null && pendingPrompt == 3 )
				{
					connectToHost( syncOptions );
				}
				else
				{
					// An empty list leaves only the manual row, which starts the timeout
					// countdown, before discovery begins.
					onHostsLoaded( new ArrayList<HostInfo>() );
					service.discoverHosts();
				}
			}
		}
		catch ( Exception e )
		{

		}
	}

	/**
	 * Reconnects to the host of a running sync, which opens the connecting dialog and requests its
	 * playlists again.
	 */
	private void resumeLastHost()
	{
		if ( ISyncrWiFiService.isSyncing() )
		{
			connectToHost( ISyncrWiFiService.getCurrentHost() );
		}
	}
}
