// Stand-in for the vendor's crypto library, written from its callers: random salts for password hashes.
package com.renrilin.crypto;

public final class SaltStrategy {

    private final int length;

    private SaltStrategy(int length) {
        this.length = length;
    }

    /**
     * 16-byte salts.
     */
    public static SaltStrategy buildC42() {
        return new SaltStrategy(16);
    }

    public byte[] generateSalt() {
        byte[] salt = new byte[length];
        SecureRandomUtil.nextBytes(salt);
        return salt;
    }
}
