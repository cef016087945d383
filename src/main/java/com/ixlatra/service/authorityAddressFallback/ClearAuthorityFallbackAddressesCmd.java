/*
 * Clears the authority fallback list a single time, guarded by a boolean flag in authorized
 * storage, and only when the client is connected to a fully hosted cloud. exec checks the flag and
 * the cloud type given to the constructor. If both allow it, the list is emptied, the model is
 * saved and the flag is set, so later runs skip the work.
 */
package com.ixlatra.service.authorityAddressFallback;

import com.ixlatra.common.cpc.message.CloudType;
import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.inject.Inject;

public class ClearAuthorityFallbackAddressesCmd extends ApiClientCmd<Void> {
    /**
     * Storage key of the flag; once it is true, every later run of this command does nothing.
     */
    private static final String AUTHORITY_FALLBACK_LIST_CLEARED_KEY = "authority_fallback_list_cleared";

    private static final Logger log = LoggerFactory.getLogger(ClearAuthorityFallbackAddressesCmd.class);

    @Inject
    private AuthorizedStorageService authorizedStorageService;
    @Inject
    private IServiceModel serviceModel;

    private CloudType currentCloudType;

    public ClearAuthorityFallbackAddressesCmd(CloudType currentCloudType) {
        // A null cloud type throws IllegalArgumentException here, so a command is never built
        // without one.
        Preconditions.checkArgument(currentCloudType != null, "CloudType was null. Unable to clear authority fallback addresses.");
        this.currentCloudType = currentCloudType;
    }

    @Override
    public Void exec() {
        if(arePreconditionsMet()) {
            clearFallbackList();
        }
        return null;
    }

    private boolean arePreconditionsMet() {
        Optional<Boolean> listHasBeenCleared = authorizedStorageService.getPropertyBoolean(AUTHORITY_FALLBACK_LIST_CLEARED_KEY);
        // A missing flag counts as false, so the first run on a fully hosted cloud clears the
        // list.
        if(!listHasBeenCleared.orElse(false)) {
            log.debug("Attempting to clear authority address fallback list.");
            if (currentCloudType != CloudType.FULLY_HOSTED) {
                log.debug("Fallback list was not cleared. Client is not connected to a fully hosted environment.");
                return false;
            }
            return true;
        }

        log.debug("Aborting fallback list clear. Authority address fallback list has already been cleared. listHasBeenCleared = {}", listHasBeenCleared.orElse(false));
        return false;
    }

    private void clearFallbackList() {
        AuthorityFallbacks fallbacks = serviceModel.getFallbacks();
        log.debug("Current state = {}", fallbacks);

        fallbacks.clear();
        serviceModel.save();
        // The flag is written only after save returns, so if clearing or saving throws, the flag
        // stays unset and a later run tries again.
        authorizedStorageService.setPropertyBoolean(AUTHORITY_FALLBACK_LIST_CLEARED_KEY, true);

        log.info("Successfully cleared authority address fallback list. {}", fallbacks);
    }
}
