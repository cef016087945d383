package com.renrilin.service.ui;

import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.compliance.ComplianceGetCmd;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

/**
 * This command should encapsulate all the logic for determining if the client
 * should be logged in automatically or not.
 */
@NoAuthRequired
public class LoginIsAutomaticApiCmd extends ApiClientCmd<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(LoginIsAutomaticApiCmd.class);

    @Inject
    private IServiceModel model;

    @Inject
    private IServiceConfig config;

    @Inject
    private IClientRuntimeService runtime;

    @Inject
    private OfflinePasswordHashRepository offlinePasswordHashRepository;

    /**
     * The checks run in this order, and the first one that fails returns false with a debug log
     * naming the reason. True is returned only when every check passes.
     */
    @Override
    public Boolean exec() {
        // if we are not authorized, skip auto login
        if (!model.isAuthorized()) {
            log.debug("Skip auto login, not authorized.");
            return false;
        }

        // if compliance is being enforced, skip auto login
        boolean enforceCompliance = runtime.run(new ComplianceGetCmd()).booleanValue();
        if (enforceCompliance) {
            log.debug("Skip auto login, compliance enforced.");
            return false;
        }

        // if the computer or the user is blocked, skip auto login
        boolean blocked = model.getSocialNetworkModel().getMyComputer().isBlocked()
                || model.getSocialNetworkModel().getMyUser().isBlocked();
        if (blocked) {
            log.debug("Skip auto login, blocked.");
            return false;
        }

        // if our keys need to be updated, skip auto login
        boolean secureDataKeyUpdateRequired = model.isSecureDataKeyUpdateRequired();
        if (secureDataKeyUpdateRequired) {
            log.debug("Skip auto login, a secure data key update is required.");
            return false;
        }

        // if auto-login is not configured, skip auto login
        boolean autoLogin = config.getConfig().serviceUI.autoLogin.getValue();
        if (!autoLogin) {
            log.debug("Skip auto login, not configured.");
            return false;
        }

        // if we don't have an offline password hash set, we cannot proceed
        // with an auto login.
        Optional<String> offlinePasswordHash = getOfflinePasswordHash();
        // Without a stored offline hash there is nothing to compare the configured hash against,
        // so auto login is refused.
        if (offlinePasswordHash.isEmpty()) {
            log.debug("Skip auto login, no offline password hash.");
            return false;
        }

        // if the hashes do not match, we practically fail the auto login
        String configPasswordHash = config.getConfig().serviceUI.autoLoginPasswordHash.getValue();
        // Objects.equals tolerates a null configured hash. The Optional always holds a non-null
        // value, so a null configured hash counts as a mismatch.
        boolean offlinePasswordMatch = Objects.equals(configPasswordHash, offlinePasswordHash.get());
        if (!offlinePasswordMatch) {
            log.debug("Skip auto login, password hash mismatch.");
            return false;
        }

        return true;
    }

    /**
     * Protected, so a subclass can supply the offline hash instead of reading it from the
     * repository.
     */
    protected Optional<String> getOfflinePasswordHash() {
        return offlinePasswordHashRepository.get();
    }
}
