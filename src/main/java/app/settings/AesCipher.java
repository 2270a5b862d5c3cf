/*
 * Decrypts hex-encoded text with an AES key derived from a passphrase. The constructor derives the
 * key and prepares the Cipher objects once, and decrypt reuses the same decrypting Cipher on every
 * call.
 */
package app.settings;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public AesCipher(String passPhrase) {
        try {
            int bitStrength = 256;
            SecretKey key;
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    "PBEWITHSHAAND256BITAES-CBC-BC");
            // The salt is PlaylistMerger.encodedBytesA, with 101 iterations and a 256-bit key
            // length, so a given passphrase always yields the same key.
            KeySpec spec = new PBEKeySpec(passPhrase.toCharArray(),
                    PlaylistMerger.encodedBytesA, 101, bitStrength);
            SecretKey tmp = factory.generateSecret(spec);
            key = new SecretKeySpec(tmp.getEncoded(), "AES");

            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Both ciphers use the fixed IV PlaylistMerger.encodedBytesB, so input must have been
            // encrypted with that same IV.
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(PlaylistMerger.encodedBytesB));
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(PlaylistMerger.encodedBytesB));
        } catch (GeneralSecurityException ex) {
            // A missing algorithm or provider, or bad key parameters, surfaces as an unchecked
            // exception from the constructor.
            throw new RuntimeException("Invalid environment", ex);
        }
    }

    /**
     * Returns null for null input and for any failure in decoding, padding or charset conversion;
     * in the failure case the stack trace is printed.
     */
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }

        try {
            byte[] bytes = HexCodec.decode(encrypted);
            // A Cipher instance is not thread-safe, so concurrent decrypt calls on one AesCipher
            // must be serialised by the caller.
            byte[] decrypted = decryptCipher.doFinal(bytes);
            return new String(decrypted, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
