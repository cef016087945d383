/*
 * Moves the transport key pair and the offline password hash out of the identity record into their
 * own repositories, on every startup where deauth is false.
 */
package com.renrilin.service.upgrade;

import com.ixlatra.service.IdentityInfo;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.renrilin.service.transportkeys.TransportKeyRepository;

import java.security.KeyPair;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class UpgradeTransportKeysIntoUniversalStorage implements ServiceStartupJob {
    private static final String NAME = UpgradeTransportKeysIntoUniversalStorage.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(UpgradeTransportKeysIntoUniversalStorage.class, NAME + ":: ");

    private final IdentityInfo identityInfo;
    private final TransportKeyRepository transportKeyRepository;
    private final OfflinePasswordHashRepository offlinePasswordHashRepository;

    @Inject
    public UpgradeTransportKeysIntoUniversalStorage(
            IdentityInfo identityInfo,
            TransportKeyRepository transportKeyRepository,
            OfflinePasswordHashRepository offlinePasswordHashRepository
    ) {
        this.identityInfo = identityInfo;
        this.transportKeyRepository = transportKeyRepository;
        this.offlinePasswordHashRepository = offlinePasswordHashRepository;
    }

    @Override
    public void run() {
        KeyPair keyPair = identityInfo.getTransportKeyPair();
        // The key pair is stored in the repository before it is removed from the identity. A null
        // pair skips both steps, so the repository keeps its current value.
        if (keyPair != null) {
            transportKeyRepository.set(keyPair);
            identityInfo.removeTransportKeys();
        }

        var passwordHash = identityInfo.getOfflinePasswordHash();
        // The hash is copied but not removed from the identity; a null, empty or blank hash is not
        // written.
        if (StringUtils.isNotBlank(passwordHash)) {
            offlinePasswordHashRepository.set(passwordHash);
        }

        // save is called on every run, even when neither value was found.
        identityInfo.save();

        log.info("DONE Applying.");
    }

    @Override
    public boolean include(boolean deauth) {
        return !deauth;
    }

}
