/*
 * Shows a full-screen upgrade prompt that asks a non-premium user to buy the upgrade, and closes
 * itself once the user is premium. onCreate builds the layout from string resources and starts a
 * background load. That load's result, a bitmap handed over through a static field, becomes the
 * background of the window's content frame. While the activity is resumed, a broadcast receiver
 * listens for update intents and finishes it when premium status is reached; the receiver is
 * registered in onResume and removed in onPause. The launch extras survive recreation by being
 * copied into the saved state.
 */
package com.valrezo.iSyncr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.settings.PremiumFacade;
import app.settings.SupportMailer;
import app.velvetec.ActivityResultHandler;
import app.velvetec.DeviceCapabilities;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import iTunes.Sync.Android.R;

import java.lang.ref.WeakReference;

public class ActivityPurchaseItem extends Activity {
    /**
     * Holds the launch extras, including the "desc" int from launch, on a fresh start, or the
     * whole saved-state bundle after recreation.
     */
    public Bundle extras;

    public BackgroundImageLoader imageLoader;

    private final View.OnClickListener displayNextImageListener = new View.OnClickListener() {
        public void onClick(final View v) {
            final BackgroundImageLoader.ImageLoadKey imageLoadKey = null;
            imageLoader.dispatch(imageLoadKey);
        }
    };
    /**
     * Static, so every instance shares it; computeResult takes a non-null value once and clears
     * it, so each bitmap is applied by a single load.
     */
    public static Bitmap pendingBitmap = null;

    public static Bitmap preloadedBitmap;

    /**
     * The same instance goes to both register and unregister, so onPause removes exactly what
     * onResume added.
     */
    public FinishOnUpdateReceiver updateReceiver = new FinishOnUpdateReceiver(this);

    public static class FinishOnUpdateReceiver extends BroadcastReceiver {
        /**
         * Weak, so a receiver that is still registered does not keep a finished activity from
         * being collected; once it has been collected, get() returns null and onReceive does
         * nothing.
         */
        public final WeakReference<ActivityPurchaseItem> activity;

        public FinishOnUpdateReceiver(ActivityPurchaseItem act) {
            activity = new WeakReference<ActivityPurchaseItem>(act);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The premium check and finish run inside a ThreadRunner task rather than directly in
            // onReceive.
            ThreadRunner.run(new ThreadRunner.Task() {
                @Override
                public void run() {
                    ActivityPurchaseItem act = activity.get();
                    if (act != null && PremiumFacade.isPremium()) {
                        act.finish();
                    }
                }
            });
        }
    }

    public View contentView = null;

    public class BackgroundImageLoader extends ActivityResultHandler {
        public BackgroundImageLoader() {
            super("purchaseitems", ActivityPurchaseItem.this, false, true, 2);
        }

        @Override
        public void onPrepare(final Object imageLoadKey) {
        }

        @Override
        public void onResult(final Object imageLoadKey, final Object bitmap) {
            // Only results for an ImageLoadKey that are Bitmaps change the background. A null
            // result from computeResult leaves the background as it is.
            if (imageLoadKey != null && imageLoadKey instanceof ImageLoadKey && bitmap instanceof Bitmap) {
                final Bitmap draw = (Bitmap) bitmap;
                if (draw != null) {
                    contentView.setBackgroundDrawable(new BitmapDrawable(draw));
                }
            }
        }

        // Waits until the content view exists and a pending bitmap has been handed over.
        @Override
        public Object computeResult(final Object imageLoadKey) {
            // Only an ImageLoadKey request on an activity that is not finishing waits; any other
            // key, including null, returns null at once, which onResult ignores.
            if (ActivityPurchaseItem.this != null && !ActivityPurchaseItem.this.isFinishing() && imageLoadKey instanceof ImageLoadKey) {
                if (pendingBitmap != null || preloadedBitmap != null) {
                    // Polls every 10 ms, and takes the bitmap only after contentView is set, so
                    // the background is never applied to a null view. An interrupt is swallowed
                    // and polling goes on.
                    while (true) {
                        if (contentView != null) {
                            Bitmap pb = pendingBitmap;
                            if (pb != null) {
                                // Cleared before returning so a later load cannot pick up the same
                                // bitmap again.
                                pendingBitmap = null;
                                return pb;
                            }
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ee) {
                        }
                    }
                }
            }
            return null;
        }

        public class ImageLoadKey {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (DeviceCapabilities.isAtLeastLollipop()) {
            Window window = getWindow();

            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Must run before setContentView at the end of onCreate, because Android throws if a
        // window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        } else {
            extras = savedInstanceState;
        }
        imageLoader = new BackgroundImageLoader();
        final BackgroundImageLoader.ImageLoadKey imageLoadKey = imageLoader.new ImageLoadKey();
        // Submitted before contentView is assigned below. computeResult keeps waiting until that
        // field is set.
        imageLoader.dispatch(imageLoadKey);

        // android.R.id.content is the window's content frame; the loaded bitmap becomes this
        // frame's background, behind the inflated layout.
        contentView = findViewById(android.R.id.content);

        // The frame is passed as parent only so the layout params resolve; attachToRoot is false
        // because setContentView adds the view later.
        View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_purchase_item3, (ViewGroup) contentView, false);
        TextView upgrade = (TextView) rootView.findViewById(R.id.upgrade_btn);
        upgrade.setText(ResourceStrings.get(R.string.upgrade) + " >>");
        ImageView ri = (ImageView) rootView.findViewById(R.id.upgrade_image);

        TextView urp = (TextView) rootView.findViewById(R.id.unlock_rocket_player);
        urp.setText(ResourceStrings.get(R.string.unlock_rocket_player));

        TextView urp2 = (TextView) rootView.findViewById(R.id.unlimited_files);
        urp2.setText(ResourceStrings.get(R.string.unlimited_files));

        TextView urp3 = (TextView) rootView.findViewById(R.id.unlimited_playlists);
        urp3.setText(ResourceStrings.get(R.string.unlimited_playlists));

        // The upgrade image slides in from the top as it is made visible.
        ri.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_in));
        ri.setVisibility(View.VISIBLE);
        upgrade.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // Any exception from logging or from starting the
                                           // upgrade is swallowed, so a tap never crashes the
                                           // prompt.
                                           try {
                                               ISyncrApp.logEvent("Purchase", "iSyncrUpgradeAd", "iSyncrUpgradeAd_s" ,100);
                                               PremiumFacade.startUpgrade(ActivityPurchaseItem.this);
                                           } catch (Exception ex) {
                                           }
                                       }
                                   }

        );
        setContentView(rootView);
    }

    @Override
    public void onDestroy() {
        if (imageLoader != null) {
            // Stops the worker so a waiting computeResult call ends with the activity.
            imageLoader.detach();
        }

        super.onDestroy();
    }

    public static void launch(Activity act, int num) {
        ISyncrApp.logEvent("Purchase", "iSyncrUpgradeAd", "iSyncrUpgradeAd" ,0);
        Bundle extras = new Bundle();
        // Stored under "desc"; onCreate keeps it in extras and onSaveInstanceState carries it
        // across recreation.
        extras.putInt("desc", num);
        Intent intent = new Intent();
        intent.setClass(act, ActivityPurchaseItem.class);
        intent.putExtras(extras);
        act.startActivity(intent);
        // Must follow startActivity to replace the default opening transition with fades.
        act.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Context context = getApplicationContext();
            // Back marks the prompt as dismissed (no further upgrade prompt unless forced) and
            // fades out, then still passes the key to super.
            SupportMailer.upgradePromptShowing = true;
            finish();
            // Called right after finish, so the closing shows only the fade-out with no enter
            // animation.
            overridePendingTransition(R.anim.nothing, R.anim.fade_out);

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // When onResume finished a premium user, the receiver was never registered;
            // unregisterReceiver then throws IllegalArgumentException, which is caught here.
            unregisterReceiver(updateReceiver);
        } catch (Throwable ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A user who became premium while away has the prompt closed on return, and no receiver is
        // registered.
        if (PremiumFacade.isPremium()) {
            finish();
        } else {
            // Receive status updates
            IntentFilter filter = new IntentFilter();
            // Only broadcasts with this action reach updateReceiver.
            filter.addAction("iupd");
            ActivityResults.registerReceiver(this, updateReceiver, filter);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Copies the extras into outState; on recreation onCreate treats the saved bundle as
        // extras, so "desc" is restored.
        if (extras != null) {
            outState.putAll(extras);
        }
    }
}
