package com.ixlatra.service;

import com.renrilin.crypto.SaltStrategy;
import com.renrilin.crypto.digest.ClientStringHasher;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.google.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to interact with password hashes.
 */
public class PasswordHashUtils implements IPasswordHashUtils {

    private OfflinePasswordHashRepository offlinePasswordHashRepository;

    @Inject
    public PasswordHashUtils(final OfflinePasswordHashRepository offlinePasswordHashRepository) {
        this.offlinePasswordHashRepository = offlinePasswordHashRepository;
    }

    /**
     * Will retrieve the v1.1 password hash by hashing the supplied v1 password hash again. The salt of the stored
     * offline password hash is reused when that hash is a valid C42V2 hash, otherwise a new salt is generated.
     * If the force authentication flag is set, the stored offline password hash is returned instead
     * (an empty string when none is stored).
     *
     * @param passwordHashV1 the supplied v1 password hash, hashed again when forceAuth is not set.
     * @param forceAuth if true, the stored offline password hash is returned.
     * @return the v1.1 password hash
     */
    @Override
    public String getPasswordHashV11(String passwordHashV1, boolean forceAuth) {

        String passwordHashV11;

        // A missing stored hash becomes an empty string, which forceAuth returns unchanged.
        final String offlinePasswordHash = offlinePasswordHashRepository.get().orElse("");

        if(forceAuth) {
            passwordHashV11 = offlinePasswordHash;

        } else {
            byte[] salt;

            // Reusing the stored hash's salt lets the result match that hash when the same v1
            // input produced it; a fresh salt makes each call's result different.
            if(StringUtils.isNotBlank(offlinePasswordHash) && ClientStringHasher.C42V2.isValidHash(offlinePasswordHash)) {
                salt = ClientStringHasher.C42V2.getSalt(offlinePasswordHash);
            } else {
                salt = SaltStrategy.buildC42().generateSalt();
            }

            passwordHashV11 = ClientStringHasher.C42V2.hash(passwordHashV1, salt);
        }

        return passwordHashV11;

    }
}
