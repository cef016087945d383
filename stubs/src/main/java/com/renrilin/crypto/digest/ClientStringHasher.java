// Stand-in for the vendor's crypto library, written from its callers: the salted offline password hash kept on the device.
package com.renrilin.crypto.digest;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public enum ClientStringHasher {
    /**
     * Base64 salt, "$", then the Base64 of PBKDF2-HMAC-SHA256 over the text with that salt.
     */
    C42V2;

    private static final int ITERATIONS = 10000;
    private static final String SEPARATOR = "$";

    public String hash(String text, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), salt, ITERATIONS, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(salt) + SEPARATOR + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getSalt(String hash) {
        return Base64.getDecoder().decode(hash.substring(0, hash.indexOf(SEPARATOR)));
    }

    public boolean isValidHash(String hash) {
        int separator = hash.indexOf(SEPARATOR);
        if (separator <= 0) {
            return false;
        }
        try {
            Base64.getDecoder().decode(hash.substring(0, separator));
            Base64.getDecoder().decode(hash.substring(separator + 1));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
