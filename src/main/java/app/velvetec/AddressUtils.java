package app.velvetec;

/**
 * Checks on host addresses found by service discovery. Hosts are reached by IPv4 address, so a
 * resolved address that is not a dotted IPv4 literal (an IPv6 address, for example) needs a lookup.
 */
public class AddressUtils {

    /** True for a dotted IPv4 literal: four decimal parts of 0 to 255, e.g. "192.168.1.5". */
    public static boolean isValidAddress(String address) {
        if (address == null) {
            return false;
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) < '0' || part.charAt(i) > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean needsLookup(String address) {
        return !isValidAddress(address);
    }
}
