/*
 * Builds the home-screen player widgets and pushes them through AppWidgetManager in three layouts:
 * a compact one with controls and stars, a normal one that adds track text and artwork, and a big
 * one that adds shuffle and repeat buttons. onHandleIntent is the entry point; it reloads the
 * stored track into the shared PlaybackStateStore and then dispatches on the intent action.
 * Media-update and null-action intents may refresh the rating before a full push, while rating
 * taps and mode toggles change state and push directly. Every method shares the static
 * playbackState, shuffleMode, repeatMode and hasError, so all instances see the same state, and
 * each successful push saves the track back afterwards.
 */
package com.valrezo.mediaWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.valrezo.MusicTracker.ScrobbleManager;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;

import app.velvetec.ConnectivityCheck;
import app.velvetec.LogCategories;
import mediastore.MediaStoreWriter;
import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import app.settings.DrawableIds;
import app.settings.ErrorLogger;
import app.settings.LayoutIds;
import app.settings.StringResIds;
import app.settings.SyncSettings;
import app.settings.ViewIds;

import java.util.ArrayList;

import org.json.JSONException;

public class MediaAppWidgetUpdater {
	/**
	 * Static, so every instance and every widget layout reads and writes the same playback state.
	 */
	private static PlaybackStateStore playbackState = new PlaybackStateStore();

	/**
	 * 0 means off. The toggles cycle the mode, and a refreshed track sets it back to off.
	 */
	protected static int shuffleMode = 0;
	/**
	 * Repeat cycles 0, 2, 1, then 0 again (off, all, one); the value -1 hides the repeat button.
	 */
	protected static int repeatMode = 0;
	/**
	 * Set while an error message is shown; while it is true, sendFullUpdate skips the rating
	 * refresh and the shuffle/repeat reset.
	 */
	private static boolean hasError = false;
	
	/**
	 * Restores the last error flag and the artwork track from storage, swallowing any exception so
	 * that construction never fails.
	 */
	public MediaAppWidgetUpdater() {
		try {
			hasError = SyncSettings.getPrefs().getBoolean("lasterroredkey", false);
			playbackState.loadArtworkTrack();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Builds one RemoteViews for each widget index that has to be refreshed and pushes it, then
	 * saves the track. shouldReset is passed only to the big layout's shuffle and repeat buttons.
	 */
	private void pushWidgetUpdate(Intent intent, boolean shouldReset) throws JSONException {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ISyncrApp.context);

		int whichWidgets[];
		// A "whichWidget" extra targets a single layout; a missing value reads as 2, and any value
		// other than 0 or 1 falls to the big layout below.
		if(intent.hasExtra("whichWidget"))
			whichWidgets = new int[] { intent.getIntExtra("whichWidget", 2) };
		else {
			ArrayList<Integer> whichWidgetss = new ArrayList<Integer>();
	        // With no extra, index 0, 1 or 2 is added only when the matching provider has at least
	        // one placed instance.
	        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("iTunes.Sync.Android", "com.valrezo.mediaWidget.MediaAppWidgetProviderOneByFour"));
	        if(appWidgetIds != null && appWidgetIds.length > 0)
	        	whichWidgetss.add(0);
	        
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("iTunes.Sync.Android", "com.valrezo.mediaWidget.MediaAppWidgetProviderNormal"));
            if(appWidgetIds != null && appWidgetIds.length > 0)
            	whichWidgetss.add(1);
            
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ISyncrApp.context, MediaAppWidgetProviderBig.class));
            if(appWidgetIds != null && appWidgetIds.length > 0)
            	whichWidgetss.add(2);

            // No placed widgets means nothing is pushed and the track is not saved either.
            if(whichWidgetss.size() == 0)
            	return;
            
            whichWidgets = new int[whichWidgetss.size()];
            int i = 0;
            for(int id : whichWidgetss)
            	whichWidgets[i++] = id;
		}

		for (int whichWidget : whichWidgets) {
			RemoteViews views = null;
			ComponentName widget = null;
			// Index 0 has no track text or artwork, index 1 adds track info, and the default case
			// also adds shuffle and repeat.
			switch(whichWidget) {
				case 0:
					views = new RemoteViews("iTunes.Sync.Android", LayoutIds.widgetOneByFour);
					setLaunchClick(views);
					setPlayPauseClick(views);
					setNextClick(views);
					setPreviousClick(views);
					setRatingStars(views, "com.valrezo.mediaWidget.MediaAppWidgetProviderOneByFour");
					widget = new ComponentName("iTunes.Sync.Android", "com.valrezo.mediaWidget.MediaAppWidgetProviderOneByFour");
					break;
				case 1:
					views = new RemoteViews("iTunes.Sync.Android", LayoutIds.widgetNormal);
					setLaunchClick(views);
					setPlayPauseClick(views);
					setNextClick(views);
					setPreviousClick(views);
					setRatingStars(views, "com.valrezo.mediaWidget.MediaAppWidgetProviderNormal");
					updateTrackInfo(views);
					widget = new ComponentName("iTunes.Sync.Android", "com.valrezo.mediaWidget.MediaAppWidgetProviderNormal");
					break;
				default:
					views = new RemoteViews("iTunes.Sync.Android", LayoutIds.widgetBig);
					setLaunchClick(views);
					setPlayPauseClick(views);
					setNextClick(views);
					setPreviousClick(views);
					setRatingStars(views, "com.valrezo.mediaWidget.MediaAppWidgetProviderBig");
					updateTrackInfo(views);
					setShuffleButton(views, shouldReset);
					setRepeatButton(views, shouldReset);
					widget = new ComponentName("iTunes.Sync.Android", "com.valrezo.mediaWidget.MediaAppWidgetProviderBig");
					break;
			}
	        // Updating by ComponentName applies the same views to every instance of that provider.
	        appWidgetManager.updateAppWidget(widget, views);
		}
		
		// save the track we just sent to the widget
		playbackState.saveTrack(ISyncrApp.context);
	}
	
	/**
	 * Builds and sends a full update to the widgets
	 */
	private void sendFullUpdate(Intent intent) throws JSONException {
		// A true result from updateFromIntent means the intent does not call for a redraw.
		if(playbackState.updateFromIntent(intent)) {
			LogCategories.log("Ignoring update");
			return;
		}
		
		LogCategories.log("Build and send full update for " + playbackState.getTitle());
		
		boolean shouldReset = false;
		// The rating is only refreshed while no error is flagged, and shouldReset is set only
		// then. shouldReset turns shuffle and repeat back to off.
		if(playbackState.shouldRefresh() && hasError == false) {
			shouldReset = true;
			
			try {
				// The provider id of a copy of the current track serves as the saved rating; a
				// negative value is first run through ScrobbleManager.applyRules, and the result
				// is then stored as the rating.
				TrackInfoWithIds i = playbackState.copyTrack();
				if(i != null) {
					Integer savedRating = i.getProviderId();
	        		if(savedRating < 0)
	        			i = ScrobbleManager.applyRules(i);
					
					savedRating = i.getProviderId();
					playbackState.setRating(ISyncrApp.context, savedRating.intValue());
				}
			} catch (Exception e) {
				// This try/catch is to protect the widget update
			}
			
		}
		pushWidgetUpdate(intent, shouldReset);
	}
	
	/**
	 * Returns true when there is no error. The connectivity check runs first, so a disconnected
	 * device shows the not-connected text even if playback is also disabled.
	 */
	private boolean updateErrorState(RemoteViews views) throws JSONException {
		String errorText = null;
		
		if (!ConnectivityCheck.isAllowed(SyncSettings.isWifiConnected()))
			errorText = ResourceStrings.get(StringResIds.errorNotConnected);
		else if (!playbackState.isEnabled())
			errorText = ResourceStrings.get(StringResIds.errorNotEnabled);
		
		// An error blanks title and artist, puts the message in the album field and restores the
		// default art; hasError is set but not written to preferences.
		if(errorText != null) {
			hasError = true;
			views.setImageViewResource(ViewIds.albumArt, DrawableIds.albumArtDefault);
			views.setTextViewText(ViewIds.title, "");
			views.setTextViewText(ViewIds.artist, "");
			views.setTextViewText(ViewIds.album, errorText);
			return false;
		}
		
		// The preference is written only on this path, so a stored true flag is cleared the next
		// time no error is found.
		hasError = false;
		SyncSettings.getPrefs().putBoolean("lasterroredkey", hasError);
		return true;
	}
	
	/**
	 * Sets the widgets launch button to bring up the media app
	 */
	private void setLaunchClick(RemoteViews views) {
		Intent i = new Intent(ISyncrApp.context, WidgetBroadcastReciever.class);
		i.setAction("com.valrezo.action.LAUNCH_MUSIC_APP");
		// Launch, play/pause, next and previous all use request code 0 with different actions, and
		// PendingIntent identity compares the action, so each button gets its own intent.
		PendingIntent pi = PendingIntent.getBroadcast(ISyncrApp.context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(ViewIds.launchButton, pi);
	}
	
	/**
	 * Sets up the next track button
	 */
	private void setNextClick(RemoteViews views) {
        if(views == null)
            return;
		Intent i = new Intent(ISyncrApp.context, WidgetBroadcastReciever.class);
		i.setAction("com.valrezo.action.NEXT_PLEASE");
		PendingIntent pi = PendingIntent.getBroadcast(ISyncrApp.context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		views.setViewVisibility(ViewIds.nextButton, View.VISIBLE);
        views.setOnClickPendingIntent(ViewIds.nextButton, pi);
	}
	
	/**
	 * Sets up the pause/play button
	 */
	private void setPlayPauseClick(RemoteViews views) throws JSONException {
		Intent i = new Intent(ISyncrApp.context, WidgetBroadcastReciever.class);
		i.setAction("com.valrezo.action.PAUSE_PLAY_PLEASE");
		PendingIntent pi = PendingIntent.getBroadcast(ISyncrApp.context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(ViewIds.playPauseButton, pi);
		// The play/pause icon follows playbackState.isFavorite(), choosing the on drawable when it
		// is true and the off drawable otherwise.
		if(playbackState.isFavorite())
			views.setImageViewResource(ViewIds.playPauseButton, DrawableIds.playPauseOn);
		else
			views.setImageViewResource(ViewIds.playPauseButton, DrawableIds.playPauseOff);
		views.setViewVisibility(ViewIds.playPauseButton, View.VISIBLE);
	}
	
	/**
	 * Sets up the previous track button
	 */
	private void setPreviousClick(RemoteViews views) {
        if(views == null)
            return;
		Intent i = new Intent(ISyncrApp.context, WidgetBroadcastReciever.class);
		i.setAction("com.valrezo.action.PREVIOUS_PLEASE");
		PendingIntent pi = PendingIntent.getBroadcast(ISyncrApp.context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		views.setViewVisibility(ViewIds.previousButton, View.VISIBLE);
        views.setOnClickPendingIntent(ViewIds.previousButton, pi);
	}
	
	
	/**
	 * Updates the rating stars and their click handlers
	 * 
	 * @param type - "com.valrezo.mediaWidget.MediaAppWidgetProviderBig", "com.valrezo.mediaWidget.MediaAppWidgetProviderOneByFour" or "com.valrezo.mediaWidget.MediaAppWidgetProviderNormal"
	 */
	private void setRatingStars(RemoteViews views, String type) throws JSONException {
		if(ISyncrApp.context == null)
			return;
		
		if(views == null)
			return;
		
	   // The rating from getRating(0) is divided by 20 to get the filled star count, so 60 gives
	   // 3 stars, 100 gives 5, and anything under 20 leaves all five stars empty.
	   long starRating = playbackState.getRating(0) / 20;
	   
	   // Each star broadcasts its own action to the provider named by type, so taps go back to the
	   // same widget class that was drawn.
	   ComponentName comp = new ComponentName("iTunes.Sync.Android", type); 
	   Intent i = new Intent("com.valrezo.rating.Star1");
	   i.setComponent(comp);
	   // Star 1 uses request code 0 and stars 2 to 5 use 1; the differing actions still keep the
	   // five PendingIntents distinct.
	   PendingIntent pi = PendingIntent.getBroadcast(ISyncrApp.context, 0, i, PendingIntent.FLAG_IMMUTABLE);
	   views.setOnClickPendingIntent(ViewIds.star1, pi);
	
	   i = new Intent("com.valrezo.rating.Star2");
	   i.setComponent(comp);
	   pi = PendingIntent.getBroadcast(ISyncrApp.context, 1, i, PendingIntent.FLAG_IMMUTABLE);
	   views.setOnClickPendingIntent(ViewIds.star2, pi);
	
	   i = new Intent("com.valrezo.rating.Star3");
	   i.setComponent(comp);
	   pi = PendingIntent.getBroadcast(ISyncrApp.context, 1, i, PendingIntent.FLAG_IMMUTABLE);
	   views.setOnClickPendingIntent(ViewIds.star3, pi);
	
	   i = new Intent("com.valrezo.rating.Star4");
	   i.setComponent(comp);
	   pi = PendingIntent.getBroadcast(ISyncrApp.context, 1, i, PendingIntent.FLAG_IMMUTABLE);
	   views.setOnClickPendingIntent(ViewIds.star4, pi);
	
	   i = new Intent("com.valrezo.rating.Star5");
	   i.setComponent(comp);
	   pi = PendingIntent.getBroadcast(ISyncrApp.context, 1, i, PendingIntent.FLAG_IMMUTABLE);
	   views.setOnClickPendingIntent(ViewIds.star5, pi);
	   
	   // Star n is filled when starRating is at least n; for example, a rating of 80 gives 4, so
	   // stars 1 to 4 are filled and star 5 is empty.
	   if(1 <= starRating)
	   		views.setImageViewResource(ViewIds.star1, DrawableIds.starFilled);
	   else
	   		views.setImageViewResource(ViewIds.star1, DrawableIds.starEmpty);
	   if(2 <= starRating)
		    views.setImageViewResource(ViewIds.star2, DrawableIds.starFilled);
	   else
		    views.setImageViewResource(ViewIds.star2, DrawableIds.starEmpty);
	   if(3 <= starRating)
		    views.setImageViewResource(ViewIds.star3, DrawableIds.starFilled);
	   else
		    views.setImageViewResource(ViewIds.star3, DrawableIds.starEmpty);
	   if(4 <= starRating)
		    views.setImageViewResource(ViewIds.star4, DrawableIds.starFilled);
	   else
		    views.setImageViewResource(ViewIds.star4, DrawableIds.starEmpty);
	   if(5 <= starRating)
		    views.setImageViewResource(ViewIds.star5, DrawableIds.starFilled);
	   else
		    views.setImageViewResource(ViewIds.star5, DrawableIds.starEmpty);
	}
	
	/**
	 * Sets up the repeat button
	 * 
	 * @param shouldReset - If true, the mode goes back to off
	 */
	private void setRepeatButton(RemoteViews views, boolean shouldReset) throws JSONException {
		if(views == null)
			return;
		// The button starts hidden and is shown only when isStopped() is true and the mode is not
		// -1.
		views.setViewVisibility(ViewIds.repeatButton, View.GONE);	

		if(playbackState.isStopped())
		{
			// A reset forces off before the icon is chosen, so a refreshed track always shows
			// repeat off.
			if (shouldReset)
				repeatMode = 0;
			   
			Intent ia = new Intent("com.valrezo.rating.Toggle_Repeat");
			ia.setComponent(new ComponentName("iTunes.Sync.Android", "com.valrezo.mediaWidget.MediaAppWidgetProviderBig"));
			PendingIntent pia = PendingIntent.getBroadcast(ISyncrApp.context, 0, ia, PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(ViewIds.repeatButton, pia);
			
			// Mode 0 shows the off icon, 2 the repeat-all icon and 1 the repeat-one icon.
			if(repeatMode != -1)
			{
				if(repeatMode == 0)
					views.setImageViewResource(ViewIds.repeatButton, DrawableIds.repeatOff);
				else if(repeatMode == 2)
					views.setImageViewResource(ViewIds.repeatButton, DrawableIds.repeatAll);
				else if(repeatMode == 1)
					views.setImageViewResource(ViewIds.repeatButton, DrawableIds.repeatOne);
					
				views.setViewVisibility(ViewIds.repeatButton, View.VISIBLE);
			}
			else
			   views.setViewVisibility(ViewIds.repeatButton, View.GONE);	
		}
		else
		{
		   views.setViewVisibility(ViewIds.repeatButton, View.GONE);
		}
	}
	
	/**
	 * Sets up the shuffle button
	 * 
	 * @param shouldReset - If true, the mode goes back to off
	 */	
	private void setShuffleButton(RemoteViews views, boolean shouldReset) throws JSONException
	{	
		if(views == null)
			return;
		// Follows the same rules as the repeat button: hidden by default and shown only when
		// isStopped() is true and the mode is not -1.
		views.setViewVisibility(ViewIds.shuffleButton, View.GONE);	

		if(playbackState.isStopped())
		{
			if (shouldReset)
				shuffleMode = 0;
			   
			Intent ia = new Intent("com.valrezo.rating.Toggle_Shuffle");
			ia.setComponent(new ComponentName("iTunes.Sync.Android", "com.valrezo.mediaWidget.MediaAppWidgetProviderBig"));
			PendingIntent pia = PendingIntent.getBroadcast(ISyncrApp.context, 0, ia, PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(ViewIds.shuffleButton, pia);
			
			// Modes 1 and 2 both show the shuffle-on icon; only 0 shows the off icon.
			if(shuffleMode != -1)
			{
				if(shuffleMode == 0)
					views.setImageViewResource(ViewIds.shuffleButton, DrawableIds.shuffleOff);
				else if(shuffleMode == 1)
					views.setImageViewResource(ViewIds.shuffleButton, DrawableIds.shuffleOn);
				else if(shuffleMode == 2)
					views.setImageViewResource(ViewIds.shuffleButton, DrawableIds.shuffleOn);

				views.setViewVisibility(ViewIds.shuffleButton, View.VISIBLE);
			}
			else
			   views.setViewVisibility(ViewIds.shuffleButton, View.GONE);	
		}
		else
		{
		   views.setViewVisibility(ViewIds.shuffleButton, View.GONE);
		}
	}

	/**
	 * Handles updating the song information for each widget
	 */
	private void updateTrackInfo(RemoteViews views) throws JSONException {
		// Without an app context or views nothing is touched, and the layout's own defaults
		// remain.
		if(ISyncrApp.context == null)
			return;
		
		if(views == null)
			return;
		
		// When playback is disabled, only the error text is drawn and the track fields are
		// skipped.
		if(!playbackState.isEnabled()) 
		{
		    updateErrorState(views);
		    return;
		}
	
		// updateErrorState runs a second time here, and it also clears a connectivity error, so
		// text is filled only when no error is found.
		if(updateErrorState(views))
		{
			views.setViewVisibility(ViewIds.title, View.VISIBLE);
			views.setViewVisibility(ViewIds.artist, View.VISIBLE);
			views.setViewVisibility(ViewIds.album, View.VISIBLE);
			
			String title = playbackState.getTitle();
			views.setTextViewText(ViewIds.title, title);
			
			String artistName = playbackState.getArtist();
			views.setTextViewText(ViewIds.artist, artistName);
			
			// The "!^!" marker is shown as blank.
			String albumName = playbackState.getAlbum();
			if ("!^!".equals(albumName)) {
				albumName = "";
			}
			views.setTextViewText(ViewIds.album, albumName);
		
			Uri data;
			// The artwork URI is the artwork base URI with the track copy's string form appended.
			// When the copy is null the image is left as the layout default.
			try {
				playbackState.updateArtwork(ISyncrApp.context);
				TrackInfoWithIds track = playbackState.copyTrack();
				if (track != null) {
					data = Uri.withAppendedPath(Uri.parse(ResourceStrings.get(StringResIds.artworkUriBase)), track.toString());
					views.setImageViewUri(ViewIds.albumArt, data);
				}
			} catch (Exception e) {
				// fall back to the default artwork
				Resources r = ISyncrApp.context.getResources();

				// If any step fails, the art falls back to an android.resource URI built from the
				// default drawable's package, type and entry names.
				data = Uri.parse("android.resource://" + r.getResourcePackageName(DrawableIds.albumArtDefault) + '/'
						+ r.getResourceTypeName(DrawableIds.albumArtDefault) + '/' + r.getResourceEntryName(DrawableIds.albumArtDefault));
				views.setImageViewUri(ViewIds.albumArt, data);

			}
		}
	}

	
	/**
	 * Called for the media-update action. It filters with updateFromIntent here, and
	 * sendFullUpdate then checks it once more before building.
	 */
	private void handleUpdateIntent(Intent intent) throws JSONException {
		// decide if we should build and send an update
		if(playbackState.updateFromIntent(intent)) {
			LogCategories.log("Ignoring update");
			return;
		}
		
		sendFullUpdate(intent);
	}
	
	private void handleSetRating(Intent intent) throws JSONException {
		// The tapped star number is scaled by 20, so star 3 gives 60; a missing extra gives 0.
		long star = intent.getLongExtra("ratingValue", 0);
		long starRating = star * 20L;

		// Tapping star 1 when the rating is already 20 clears it to 0, which lets a one-star
		// rating be removed.
		if(starRating == 20l && playbackState.getRating(0) == 20l)
		{
		   starRating = 0;
		   playbackState.setRating(ISyncrApp.context, (int) starRating);
		}
		else
		{
		   playbackState.setRating(ISyncrApp.context, (int) starRating);
		}
		
		TrackInfo ti = playbackState.copyTrack();
		if(ti != null)
		{
			// A null search query is replaced with the "!^!" marker before the track is written to
			// the media store.
			if(ti.getSearchQuery() == null)
			{	
				ti.setSearchQuery("!^!");
			}
			MediaStoreWriter.updateTrack(ISyncrApp.context, ti, 5);
		}

		// Passing false keeps the current shuffle and repeat modes while the new stars are drawn.
		pushWidgetUpdate(intent, false);
	}
	
	private void handleToggleRepeat(Intent intent) throws JSONException {
		// Only 0, 1 and 2 advance; any other value, such as -1, is left unchanged.
		if(repeatMode == 0)
			repeatMode = 2;
		else if(repeatMode == 2)
			repeatMode = 1;
		else if(repeatMode == 1)
			repeatMode = 0;
				
		// This pushes directly, skipping updateFromIntent and the rating refresh. Passing false
		// keeps the new mode.
		pushWidgetUpdate(intent, false);
	}
	
	private void handleToggleShuffle(Intent intent) throws JSONException {
		// Shuffle toggles between 0 and 1, and mode 2 also returns to 0; -1 stays as it is.
		if(shuffleMode == 0)
			shuffleMode = 1;
		else if(shuffleMode == 1)
			shuffleMode = 0;
		else if(shuffleMode == 2)
			shuffleMode = 0;
		
		pushWidgetUpdate(intent, false);
	}
	
	/**
	 * Saves the artwork track that the constructor loads, so the next instance starts with it.
	 */
	public void release() {
		playbackState.saveArtworkTrack(ISyncrApp.context);
	}
	
	/**
	 * Synchronized, so two intents handled on the same instance cannot interleave their changes to
	 * the shared state.
	 */
	public synchronized void onHandleIntent(Intent intent) throws JSONException {
		String action = intent.getAction();
		// The stored track is reloaded before any handler reads playbackState, so each action
		// starts from the last saved track.
		playbackState.loadTrack(ISyncrApp.context);
		
		// A null action is treated as a request for a full update; an unknown action does nothing
		// past the reload.
		if (action == null) {
			sendFullUpdate(intent);
		} else if (action.equals(ResourceStrings.get(StringResIds.actionMediaUpdate))) {
			handleUpdateIntent(intent);
		} else if (action.equals("com.valrezo.rating.Set_Rating")) {
			// Only the rating path logs a JSONException here; the other handlers pass it on to the
			// caller.
			try {
				handleSetRating(intent);
			} catch (JSONException e1) {
				Logger.logException(e1);
				ErrorLogger.logNonFatal(e1);
			}
		} else if (action.equals("com.valrezo.rating.Toggle_Shuffle")) {
			handleToggleShuffle(intent);
		} else if (action.equals("com.valrezo.rating.Toggle_Repeat")) {
			handleToggleRepeat(intent);
		}
	}
}
