/*
 * Pins the outputs of the hashes used for the host login. A stored PIN or password is hashed once
 * more before it is sent. Each result is lowercase hex, and hex keeps leading zero digits.
 */
package app.velvetec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoUtilTest {

    /** The login: the host sends hashPin(stored PIN), or hashPinWeak(stored password). */
    @Test
    public void pinHashesAreLowercaseHexOfStandardDigests() throws Exception {
        String storedPin = CryptoUtil.encryptSecret("Password");
        // encryptSecret gives 64 hex characters, a 32-byte digest. hashPin hashes that stored
        // value once more.
        assertEquals("e7cf3ef4f17c3999a94f2c6f612e8a888e5b1026878e4e19398b23bd38ec221a", storedPin);
        assertEquals("dfc3c40f4febab4fca7f76a6936def7c3b6e82397e231ba65e55531c92f7dbff", CryptoUtil.hashPin(storedPin));

        String storedPassword = CryptoUtil.hashSecret("Password");
        // hashSecret and hashPinWeak give 32 hex characters, a 16-byte digest.
        assertEquals("dc547429a2caec3fe0922d121aeb47e3", storedPassword);
        assertEquals("b81dd4464cdd4bc46369b391b897f1f4", CryptoUtil.hashPinWeak(storedPassword));

        // UTF-8 text; hex keeps leading zeros
        assertEquals("dc6184a23cdf28b146a7946da00c461e1bc794f9822586efc64e8997120c0b63", CryptoUtil.encryptSecret("Grüß"));
        // Every byte becomes exactly two unsigned digits: 0x00 gives "00", 0x0f gives "0f" and
        // (byte) 0xff (-1) gives "ff".
        assertEquals("000fabff", CryptoUtil.toHex(new byte[]{0x00, 0x0f, (byte) 0xab, (byte) 0xff}));
    }
}
