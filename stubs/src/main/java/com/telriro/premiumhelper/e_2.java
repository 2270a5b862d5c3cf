package com.telriro.premiumhelper;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

/**
 * Stand-in for the premium-helper library (purchases, ads, rate and support screens), which is
 * not served. Billing and ads are not rebuilt: the stand-in answers unpaid, and its purchase,
 * offer, rate, promo and ad screens show nothing. Only opening a URL does real work. Only the
 * members app.settings.PremiumFacade calls.
 */
public class e_2 {
    /** Initialisation entry: F.b(app, configuration). */
    public static final Initializer F = new Initializer();

    private static final e_2 instance = new e_2();

    private volatile boolean initialized;
    private volatile boolean paid;

    public static e_2 O() {
        return instance;
    }

    /** Has an active purchase. False unless a test has called setPaidForTests(true). */
    public boolean a0() {
        return paid;
    }

    /** For tests only: no app code calls this, so the app always runs unpaid. */
    public void setPaidForTests(boolean paid) {
        this.paid = paid;
    }

    /** Asked to skip the next app-open ad; there are no ads. */
    public void c0() {
    }

    /** Ready once F.b has run. */
    public boolean k0() {
        return initialized;
    }

    /** Happy moment (rate prompt or ad): nothing to show. */
    public void q0(AppCompatActivity activity, int delay, int trigger) {
    }

    public Pages Z() {
        return new Pages();
    }

    public Support M() {
        return new Support();
    }

    public Banners W() {
        return new Banners();
    }

    /** Purchase offer screen for a source: billing is not rebuilt, nothing is shown. */
    public void A0(Activity activity, String source) {
    }

    /** Premium screen: nothing is shown. */
    public void D0(Activity activity) {
    }

    /** Rate dialog: nothing is shown. */
    public void E0(FragmentManager fragmentManager) {
    }

    /** Support screen: nothing is shown. */
    public void H0(AppCompatActivity activity) {
    }

    public static class Initializer {
        public void b(Application application, PremiumHelperConfiguration configuration) {
            instance.initialized = true;
        }
    }

    /** Pages opened by the library: a URL in the browser, and the promo dialog. */
    public static class Pages {
        public void c(Context context, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no browser on this device
            }
        }

        /** Promo dialog: nothing is shown. */
        public void l() {
        }
    }

    /** Contact support: the stand-in has no support address, so nothing is sent. */
    public static class Support {
        public void a(Activity activity) {
        }
    }

    /** Banner ads: there are none. */
    public static class Banners {
        public void a(Context context) {
        }
    }
}
