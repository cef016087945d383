// Stand-in for the vendor's utilities, written from its callers: pooled SHA-256 digests.
package com.renrilin.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * SHA-256 digests lent out and returned on close.
 */
public class MessageDigestSHA256Pool {

    private static final ConcurrentLinkedQueue<MessageDigest> POOL = new ConcurrentLinkedQueue<>();

    /** A digest to use and close; closing gives it back to the pool. */
    public static MessageDigestSHA256Wrapper getDigest() {
        final MessageDigest d = POOL.poll();
        if (d != null) {
            return new MessageDigestSHA256Wrapper(d);
        }
        try {
            return new MessageDigestSHA256Wrapper(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class MessageDigestSHA256Wrapper implements AutoCloseable {
        private final MessageDigest digest;

        MessageDigestSHA256Wrapper(final MessageDigest digest) {
            this.digest = digest;
        }

        public MessageDigest getMessageDigestSHA256() {
            return digest;
        }

        @Override
        public void close() {
            digest.reset();
            POOL.offer(digest);
        }
    }
}
