// Stand-in for the vendor's path-selection library, written from its callers: secures a selection path as the hex SHA-256 of its on-disk form, so a destination never sees the plain path.
package com.renrilin.io.path;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class SecurePathSetBuilder {

    private SecurePathSetBuilder() {
    }

    public static String secure(PathV3 path) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(path.getComparePath().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
