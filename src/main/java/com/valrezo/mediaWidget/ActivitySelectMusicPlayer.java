/*
 * Widget configuration screen that lists the available media app targets and stores the one
 * chosen. onCreate reads the widget id, builds SongAdapter from
 * SyncSettings.listAvailableHandlers, and branches on the count. With no targets it opens the
 * confirm dialog, with one target it saves that target at once, and with several it opens a
 * chooser whose taps reach onClick. onClick and both confirm buttons end with finish, so each path
 * closes the activity after one decision.
 */
package com.valrezo.mediaWidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.mediaplayers.MediaAppTarget;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;

import java.util.List;

import app.settings.LayoutIds;
import app.settings.StringResIds;
import app.settings.SupportMailer;
import app.settings.SyncSettings;
import app.settings.ViewIds;

/**
 * Lets the user pick one media app target for a widget. The choice is saved through
 * saveMediaPlayer, and RESULT_OK is returned only when a valid widget id came in.
 */
public class ActivitySelectMusicPlayer extends AppCompatActivity implements DialogInterface.OnClickListener {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no widget id extra; onClick
     * then finishes without setting RESULT_OK.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private SongAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(LayoutIds.selectMusicPlayer);
            // Setting the canceled result first means any exit before onClick, including back or a
            // swallowed exception, reports cancel to the widget host.
            setResult(RESULT_CANCELED);
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            List<MediaAppTarget> apps = SyncSettings.listAvailableHandlers(this);
            adapter = new SongAdapter(this, LayoutIds.musicPlayerItem, ViewIds.playerName, apps);
            int countApps = adapter.getCount();
            if (countApps == 0) {
                // 10001 and 0 are the dialog ids that onCreateDialog maps to the confirm dialog
                // and the chooser.
                showDialog(10001);
            } else if (countApps == 1) {
                // With exactly one target no dialog is shown; onClick ignores its dialog argument,
                // so passing null and position 0 saves that target and finishes.
                onClick(null, 0);
            } else {
                showDialog(0);
            }
        } catch (Exception e) {
        }
    }

    private Dialog createConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons dismiss through ActivityResults and finish without touching the result, so
        // the widget host still sees RESULT_CANCELED.
        builder.setMessage(ResourceStrings.get(StringResIds.confirmMessage)).setTitle(ResourceStrings.get(StringResIds.confirmTitle))
                .setPositiveButton("OK", (dialog, id) -> onConfirm(dialog, id))
                .setNegativeButton(ResourceStrings.get(StringResIds.declineLabel), (dialog, id) -> onDecline(dialog, id));
        return builder.create();
    }

    /**
     * Opens the music player's store page and finishes; the result stays canceled.
     */
    private void onConfirm(DialogInterface dialog, int id) {
        SupportMailer.showToast(SyncSettings.cachedValue);
        ActivityResults.dismissDialog(this, dialog);
        finish();
    }

    private void onDecline(DialogInterface dialog, int id) {
        // Stores a true flag through SyncSettings before closing, leaving the result canceled.
        SyncSettings.setShowRocketPlayer(getApplicationContext(), true);
        ActivityResults.dismissDialog(this, dialog);
        finish();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                // The chooser is not cancelable, so it closes only through an item tap; setAdapter
                // routes that tap to onClick with the item's position.
                return new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(ResourceStrings.get(StringResIds.chooseTitle))
                        .setAdapter(adapter, this).create();
            case 10001:
                return createConfirmDialog();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is a position in adapter, so the cast item is the target the user tapped, or index
        // 0 on the single-target path.
        SyncSettings.saveMediaPlayer(this, (MediaAppTarget)adapter.getItem(which));
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        ISyncrApp.logValue(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private static class SongAdapter extends ArrayAdapter<MediaAppTarget> {

        private LayoutInflater inflater = null;

        /**
         * textViewResourceId serves ArrayAdapter's own row binding; getView below inflates and
         * fills its rows itself.
         */
        SongAdapter(Context context, int resource, int textViewResourceId, List<MediaAppTarget> songs) {
            super(context, resource, textViewResourceId, songs);
            inflater = LayoutInflater.from(context);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                Context context = getContext();

                MediaAppTarget song = getItem(position);

                ViewHolder holder;
                View v = convertView;

                // New rows are inflated and colored once and keep a ViewHolder in their tag;
                // recycled rows reuse that holder, so only the label and icon are reset for each
                // position.
                if (v == null) {
                    v = inflater.inflate(LayoutIds.musicPlayerItem, null);
                    v.setBackgroundColor(Color.parseColor("#FFFFFF")); // White background
                    holder = new ViewHolder();
                    holder.title = v.findViewById(ViewIds.playerName);
                    holder.title.setTextColor(Color.parseColor("#000000")); // Black text
                    holder.artwork = v.findViewById(ViewIds.playerIcon);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder)v.getTag();
                }

                holder.title.setText(song.getLabel(context));
                holder.artwork.setVisibility(View.VISIBLE);
                holder.artwork.setImageDrawable(song.getIcon(context));
                return v;
            } catch (Exception e) {
                // Any failure while binding yields a null row.
                return null;
            }
        }

        class ViewHolder {
            TextView title;
            ImageView artwork;
        }
    }
}
