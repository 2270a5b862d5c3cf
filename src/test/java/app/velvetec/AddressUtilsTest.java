/*
 * Checks which addresses count as dotted IPv4 literals. needsLookup must always be the opposite of
 * isValidAddress.
 */
package app.velvetec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AddressUtilsTest {

    /** Discovery keeps a resolved address only if it is a dotted IPv4 literal. */
    @Test
    public void onlyDottedIpv4NeedsNoLookup() {
        for (String ok : new String[]{"192.168.1.5", "10.0.0.255", "0.0.0.0"}) {
            assertTrue(ok, AddressUtils.isValidAddress(ok));
            assertFalse(ok, AddressUtils.needsLookup(ok));
        }
        // The bad cases are an IPv6 address with a zone, too few parts, too many parts, an octet
        // above 255, an empty part, a negative part, a hostname, an empty string and null. null
        // must give false and true without throwing.
        for (String bad : new String[]{"fe80::1%wlan0", "192.168.1", "192.168.1.5.6", "256.1.1.1",
                "192.168..5", "1.2.3.-4", "desktop.local", "", null}) {
            assertFalse(bad, AddressUtils.isValidAddress(bad));
            assertTrue(bad, AddressUtils.needsLookup(bad));
        }
    }
}
