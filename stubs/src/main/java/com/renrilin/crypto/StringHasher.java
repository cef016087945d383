// Stand-in for the vendor's crypto library, written from its callers: the password hash sent to the authority.
package com.renrilin.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

public enum StringHasher {
    /**
     * Base64 of SHA-256 over the salt followed by the UTF-8 text.
     */
    C42;

    public String hash(String text) {
        return hash(text, new byte[0]);
    }

    public String hash(String text, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return Base64.getEncoder().encodeToString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
