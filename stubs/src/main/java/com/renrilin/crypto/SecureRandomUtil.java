// Stand-in for the vendor's crypto library, written from its callers: SecureRandom instances and a shared one.
package com.renrilin.crypto;

import java.security.SecureRandom;

public final class SecureRandomUtil {

    private static final SecureRandom shared = new SecureRandom();

    private SecureRandomUtil() {
    }

    public static SecureRandom getNewInstance() {
        return new SecureRandom();
    }

    /**
     * From 0 (inclusive) to bound (exclusive).
     */
    public static int nextInt(int bound) {
        return shared.nextInt(bound);
    }

    public static void nextBytes(byte[] bytes) {
        shared.nextBytes(bytes);
    }
}
