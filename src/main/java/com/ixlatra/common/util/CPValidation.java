package com.ixlatra.common.util;

import com.ixlatra.common.AuthorizeRules;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of what a user types when registering.
 */
public final class CPValidation {

    private static final int MIN_PASSWORD_LENGTH = 6;

    private CPValidation() {
    }

    /**
     * A password needs at least six characters, not all blank.
     */
    public static boolean isValidPassword(String password, AuthorizeRules rules) {
        return StringUtils.isNotBlank(password) && password.length() >= MIN_PASSWORD_LENGTH;
    }
}
