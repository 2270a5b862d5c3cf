// A stand-in that decodes nothing: its only use is the hidden sync key, which the owner's rules leave undecoded.
package app.settings;

/**
 * Hex text to bytes for AesCipher.decrypt; here it refuses every input, so decrypt answers null.
 */
public final class HexCodec {
    /**
     * Private, so the class is used only through its static method.
     */
    private HexCodec() {
    }

    /**
     * Always throws IllegalArgumentException.
     */
    public static byte[] decode(String hex) {
        // The input is never read, so null, empty and well-formed text all end in the same
        // exception.
        throw new IllegalArgumentException("Not decoded");
    }
}
