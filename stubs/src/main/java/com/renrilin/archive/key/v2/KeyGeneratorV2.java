// Stand-in for the vendor's archive key library, written from its callers: derives a 256-bit key from a text seed and a salt.
package com.renrilin.archive.key.v2;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class KeyGeneratorV2 {

    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    /**
     * PBKDF2-HMAC-SHA256 of the seed; the same seed and salt always give the same key.
     */
    public byte[] generateKey(String seed, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), salt, ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
