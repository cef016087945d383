// Stand-in for the vendor's auth library, written from its callers: generated passwords.
package com.renrilin.auth;

import com.renrilin.crypto.SecureRandomUtil;

import org.apache.commons.lang3.RandomStringUtils;

public final class PasswordUtil {

    private static final int LENGTH = 32;

    private PasswordUtil() {
    }

    /**
     * 32 letters and digits from a SecureRandom.
     */
    public static String generatePassword() {
        return RandomStringUtils.random(LENGTH, 0, 0, true, true, null, SecureRandomUtil.getNewInstance());
    }
}
