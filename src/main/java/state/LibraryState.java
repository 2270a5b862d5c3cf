/*
 * Keeps no state of its own over PremiumFacade.isPremium, so every check is recomputed per call
 * and a purchase shows at once. Because isTrial is always false, isLimited is the negation of
 * isPaid, and the isReady and isLoaded variants all equal isPaid.
 */
package state;

import android.content.Context;

import app.settings.PremiumFacade;

/**
 * The licence state of the app, read from the purchase state that PremiumFacade reports on each
 * call: paid when a purchase is held; no trial is known apart from that, and everything else is
 * the limited (free) version. isReady/isLoaded are the checks for the paid features.
 */
public class LibraryState {
    public boolean isPaid() {
        return PremiumFacade.isPremium();
    }

    public boolean isTrial() {
        return false;
    }

    public boolean isLimited(Context context) {
        return !isPaid() && !isTrial();
    }

    public boolean isReady() {
        return isPaid();
    }

    public boolean isReady(Context context) {
        return isReady();
    }

    public boolean isLoaded() {
        return isReady();
    }
}
