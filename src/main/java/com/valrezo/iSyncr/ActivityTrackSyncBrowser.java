/*
 * Shows a TrackSyncListFragment inside trackSyncContainer under a toolbar, with the window drawn
 * edge to edge. The toolbar's top margin follows the status bar inset, and the fragment is added
 * only when the container holds none, so a recreated activity keeps the restored one. The Up arrow
 * and the Back key both just finish the activity.
 */
package com.valrezo.iSyncr;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.velvetec.DeviceCapabilities;

import app.settings.DrawableIds;
import app.settings.LayoutIds;
import app.settings.TrackSyncListFragment;
import app.settings.ViewIds;

public class ActivityTrackSyncBrowser extends ActivityCallback {

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        DeviceCapabilities.isLollipopOrLater();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityTrackSyncBrowser);

        // The insets listener sits on the window's root view, above the content frame.
        View mRoot = findViewById(android.R.id.content).getRootView();
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(mRoot, (v, windowInsets) -> {
            androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            // Only the toolbar is moved; the insets are returned unconsumed for the views below.
            mlp.topMargin = insets.top;
            toolbar.setLayoutParams(mlp);

            return windowInsets;
        });

        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(androidx.core.content.ContextCompat.getDrawable(this, DrawableIds.overflowIcon));

        android.app.FragmentManager fragmentManager = getFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so checking
        // first avoids adding a second copy.
        Fragment currentFragment = fragmentManager.findFragmentById(ViewIds.trackSyncContainer);
        if (currentFragment == null) {
            currentFragment = new TrackSyncListFragment();
            fragmentManager.beginTransaction().add(ViewIds.trackSyncContainer, currentFragment).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
