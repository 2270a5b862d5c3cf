package app.settings;

/**
 * Hex text to bytes, two digits a byte, either case.
 */
public final class HexCodec {
    private HexCodec() {
    }

    /**
     * Throws IllegalArgumentException for an odd length or a character that is not a hex digit.
     */
    public static byte[] decode(String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd hex length");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("Not a hex digit");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
