package com.telriro.premiumhelper.configuration.appconfig;

import android.app.Application;

/**
 * Stand-in for the premium-helper library's configuration (PremiumHelperConfiguration and its
 * builder), which is not served. Only the members app.settings.PremiumFacade calls; the stand-in
 * library reads nothing from it.
 */
public class PremiumHelperConfiguration {

    /** Builder: new a_2(app, flag).b(flag).a(). */
    public static class a_2 {
        public a_2(Application application, boolean flag) {
        }

        public a_2 b(boolean flag) {
            return this;
        }

        public PremiumHelperConfiguration a() {
            return new PremiumHelperConfiguration();
        }
    }
}
