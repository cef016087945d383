// Stand-in for the vendor's hash library, written from its callers: an MD5 digest giving MD5Value.
package com.renrilin.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.renrilin.crypto.MD5Value;

public class MD5Digest {

    private final MessageDigest digest;

    public MD5Digest() {
        try {
            this.digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MD5Value generateChecksum(final byte[] bytes) {
        final MD5Digest d = new MD5Digest();
        d.update(bytes);
        return d.digest();
    }

    public void reset() {
        digest.reset();
    }

    public void update(final byte[] bytes) {
        digest.update(bytes);
    }

    /** The MD5 of everything updated since the last reset or digest; the digest starts over. */
    public MD5Value digest() {
        return new MD5Value(digest.digest());
    }
}
