/*
 * Maps four custom broadcast actions to the matching MediaAppTarget send and launch calls.
 */
package com.valrezo.mediaWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.mediaplayers.MediaAppTarget;

import app.settings.ErrorLogger;

public class WidgetBroadcastReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null && intent != null) {
			try {
				String action = intent.getAction();
				// A null action makes equals throw inside the try, so it is logged through
				// ErrorLogger like any other failure; unknown actions do nothing.
				if (action.equals("com.valrezo.action.PAUSE_PLAY_PLEASE")) {
					MediaAppTarget.sendPlayPauseKey(context);
				} else if (action.equals("com.valrezo.action.NEXT_PLEASE")) {
					MediaAppTarget.sendNextKey(context);
				} else if (action.equals("com.valrezo.action.PREVIOUS_PLEASE")) {
					MediaAppTarget.sendPreviousKey(context);
				} else if (action.equals("com.valrezo.action.LAUNCH_MUSIC_APP")) {
					Intent launch = MediaAppTarget.createLaunchIntent(context);
					// When createLaunchIntent returns null, no activity is started.
					if (launch != null) {
						context.startActivity(launch);
					}
				}
			} catch (Exception e) {
			    ErrorLogger.logNonFatal(e);
			}
		}
	}
}
