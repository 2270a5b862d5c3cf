/*
 * Static front for the single PlayerCallbacks instance set through setScrobbler. Most of its
 * methods forward straight to that instance, and it also holds a lazily built job queue
 * JobManager. setScrobbler also switches which notification listener component is enabled for the
 * API level, then schedules getJobManager 100 ms later. Every method that uses scrobbler, except
 * isUnavailable, dereferences it without a null check, so setScrobbler must run first.
 */
package com.valrezo.MusicTracker;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import com.birbit.android.jobqueue.config.Configuration;

import com.birbit.android.jobqueue.JobManager;

import com.birbit.android.jobqueue.log.CustomLogger;

import app.mediastore.TrackInfoWithIds;

import app.velvetec.DeviceCapabilities;

import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

public class ScrobbleManager {
    public static PlayerCallbacks scrobbler;

    /**
     * Builds a configuration with exactly three consumers, a consumerKeepAlive of 1, a load factor
     * of 60 and the framework scheduler bound to MusicTrackerJobService. It then lets the
     * scrobbler adjust the builder through setCallback, and only after that builds the JobManager.
     */
    private static void initJobManager() {
        // Create a Configuration
        Configuration.Builder configuration = new Configuration.Builder(ResourceStrings.instance)
                .customLogger(new CustomLogger() { // all log operations goes through this instance
                    @Override
                    public boolean isDebugEnabled() {
                        return false;
                    }

                    @Override
                    public void v(String message, Object... args) {
                    }

                    @Override
                    public void d(String message, Object... args) {
                    }

                    @Override
                    public void e(String message, Object... args) {
                        Logger.log(String.format(message, args));
                    }

                    @Override
                    public void e(Throwable t, String message, Object... args) {
                        Logger.logException(t);
                    }
                })
                .consumerKeepAlive(1)
                .minConsumerCount(3)
                .maxConsumerCount(3)
                .loadFactor(60);

        configuration.scheduler(FrameworkJobSchedulerService.createSchedulerFor(ResourceStrings.instance, MusicTrackerJobService.class), true);

        scrobbler.setCallback(configuration);

        // now create the JobManager
        jobManager = new JobManager(configuration.build());


    }

    /**
     * Null until getJobManager first succeeds.
     */
    private static JobManager jobManager;

    public static TrackInfoWithIds applyRules(final TrackInfoWithIds ti) {
        return scrobbler.resolveTrack(ti);
    }

    /**
     * True when no scrobbler is set; otherwise returns whatever scrobbler.isPlaying reports.
     */
    public static boolean isUnavailable() {
        if (scrobbler == null) {
            return true;
        }
        return scrobbler.isPlaying();
    }

    /**
     * If initJobManager throws, the error is logged and null is returned, and the next call tries
     * again.
     */
    public static synchronized JobManager getJobManager() {
        if (jobManager == null) {
            try {
                initJobManager();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return jobManager;
    }

    public static boolean isEnabled() {
        return scrobbler.isConnected();
    }

    public static void flush() {
        scrobbler.release();
    }

    /**
     * With manualAuth on Lollipop or later, NLService is enabled and NLServiceKitKat disabled;
     * with manualAuth on KitKat only, the reverse. Without manualAuth, neither component changes.
     */
    public static void setScrobbler(PlayerCallbacks scrobbler, boolean manualAuth) {
        ScrobbleManager.scrobbler = scrobbler;
        if (DeviceCapabilities.isAtLeastLollipop() && manualAuth) {
            // Enable notification listener
            ActivityResults.setComponentEnabled(ResourceStrings.instance, NLService.class, true);

            ActivityResults.setComponentEnabled(ResourceStrings.instance, NLServiceKitKat.class, false);
            Logger.log("Enabled component");
        } else if (DeviceCapabilities.isAtLeastKitKat() && manualAuth) {
            // Switch to the KitKat notification listener
            ActivityResults.setComponentEnabled(ResourceStrings.instance, NLService.class, false);
            ActivityResults.setComponentEnabled(ResourceStrings.instance, NLServiceKitKat.class, true);
            Logger.log("Enabled component2");
        }

        // The JobManager is built 100 ms later through ThreadRunner, not during this call.
        ThreadRunner.runDelayed(new Runnable() {
            public void run() {
                getJobManager();
            }
        }, 100);
    }

    public static void reportError(Exception e) {
        scrobbler.onError(e);
    }

    public static float getProgress() {
        return scrobbler.getVolume();
    }
    public static boolean isEnabledFor(String pkg) {
        return scrobbler.isAllowedPackage(pkg) ;
    }

    public static void submitTrack(final TrackInfoWithIds updatedTrack) {
        scrobbler.setNowPlaying(updatedTrack);
    }

    public static void setUserId(String packageName) {
        scrobbler.setPackageName(packageName);
    }

    public static float getScore() {
        return scrobbler.getPlaybackRate();
    }
}
