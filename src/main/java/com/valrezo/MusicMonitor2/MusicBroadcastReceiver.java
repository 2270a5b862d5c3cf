package com.valrezo.MusicMonitor2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the music broadcasts that MusicInterpretationService handles to it, as MediaScanner's
 * MusicChangedRunnable starts it: the broadcast's extras, the time it arrived and its action.
 */
public class MusicBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent rintent = new Intent("com.valrezo.MusicMonitor2.incoming");
            rintent.setComponent(new ComponentName(context, MusicInterpretationService.class));
            rintent.putExtras(intent);
            rintent.putExtra("systemTime", System.currentTimeMillis());
            rintent.putExtra("com.valrezo.broadcast_action", intent.getAction());
            context.startService(rintent);
        } catch (Exception ignored) {
        }
    }
}
