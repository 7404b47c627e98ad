/*
 * Encrypts and decrypts byte arrays with AES and PKCS5 padding through the JCE. Both directions
 * share run, which turns every GeneralSecurityException into a null result.
 */
package mobi.callavex.discover.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-byte key. decrypt gives back what encrypt took, and null for data it cannot
 * decrypt.
 */
public class Crypter {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * A bad key length, or a decrypt whose padding does not check out, ends in null. A null or
     * empty key instead makes SecretKeySpec throw IllegalArgumentException, which propagates.
     * Padding rounds the output up to the next multiple of 16, so 5 bytes encrypt to 16 and 16
     * bytes to 32.
     */
    private byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
