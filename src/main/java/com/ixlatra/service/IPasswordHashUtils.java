package com.ixlatra.service;

/**
 * Provides means to hash passwords.
 */
public interface IPasswordHashUtils {

    /**
     * Hashes a password with v1.1 of the hash algorithm.
     *
     * @param password
     *            password string
     * @param useExtraIteration
     *            whether to apply an extra iteration
     * @return The resulting hash
     */
    String getPasswordHashV11(final String password, final boolean useExtraIteration);

}
