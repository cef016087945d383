// Stand-in for the vendor's utilities, written from its callers: pooled MD5 digests.
package com.renrilin.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.renrilin.crypto.MD5Value;

/**
 * MD5 digests lent out and returned on close, so busy threads do not make a new digest each time.
 */
public class MD5DigestPool {

    private static final ConcurrentLinkedQueue<MessageDigest> POOL = new ConcurrentLinkedQueue<>();

    /** A digest to use and close; closing gives it back to the pool. */
    public static DigestWrapper getDigest() {
        final MessageDigest d = POOL.poll();
        return new DigestWrapper(d != null ? d : newDigest());
    }

    public static MD5Value generateChecksum(final byte[] bytes) {
        try (DigestWrapper d = getDigest()) {
            d.update(bytes, 0, bytes.length);
            return d.digest();
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class DigestWrapper implements AutoCloseable {
        private final MessageDigest digest;

        DigestWrapper(final MessageDigest digest) {
            this.digest = digest;
        }

        public void update(final byte[] bytes, final int offset, final int length) {
            digest.update(bytes, offset, length);
        }

        /** The MD5 of what was updated; the digest starts over. */
        public MD5Value digest() {
            return new MD5Value(digest.digest());
        }

        @Override
        public void close() {
            digest.reset();
            POOL.offer(digest);
        }
    }
}
