package app.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the billing stand-in the app runs unpaid: the purchase gates stay closed and the settings
 * offer the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumFacadeTest {
    @Test
    public void unpaidUserIsLockedAndOfferedTheUpgrade() {
        PremiumFacade.initPremium(RuntimeEnvironment.getApplication());

        assertFalse(PremiumFacade.isPremium());
        assertFalse(PremiumFacade.isUnlocked());
        assertTrue(PremiumFacade.canUpgrade());
    }
}
