/*
 * Service-level view of the service model. Implementations supply reset and getModel, and every
 * default method simply forwards to the ServiceModel that getModel returns, looked up anew on each
 * call.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.auth.ILicense;
import com.renrilin.service.IPlatformService;

import java.util.List;

public interface IServiceModel extends IPlatformService {

    void reset();

    /**
     * All the defaults below call this on every use, so it must return a non-null model whenever
     * they are called.
     */
    @Deprecated
    ServiceModel getModel();

    default AppState getAppState() {
        return getModel().getAppState();
    }

    default boolean isAuthenticated() {
        return getModel().isAuthenticated();
    }

    default boolean isAuthorized() {
        return getModel().isAuthorized();
    }

    /**
     * The social network model is reached through the model's getSocial.
     */
    default SocialNetworkModel getSocialNetworkModel() {
        return getModel().getSocial();
    }

    default void save() {
        getModel().save();
    }

    default ILicense getLicense() {
        return getModel().getLicense();
    }

    default AlertModel getAlerts() {
        return getModel().getAlerts();
    }

    default PeerNetwork getPeerNetwork() {
        return getModel().getPeerNetwork();
    }

    default RestoreJobQueue getRestoreQueue() {
        return getModel().getRestoreQueue();
    }

    default ReplaceDeviceModel getReplaceDeviceModel() {
        return getModel().getReplaceDeviceModel();
    }

    default boolean isReauthorize() {
        return getModel().isReauthorize();
    }

    default boolean isSecureDataKeyUpdateRequired() {
        return getModel().isSecureDataKeyUpdateRequired();
    }

    default AuthorizeRules getAuthRules() {
        return getModel().getAuthRules();
    }

    default boolean isSecureDataKeyBad() {
        return getModel().isSecureDataKeyBad();
    }

    default AuthorityFallbacks getFallbacks() {
        return getModel().getFallbacks();
    }

    /**
     * The setter writes through to the model, so later getFallbacks calls read the same model's
     * value.
     */
    default void setFallbacks(final AuthorityFallbacks fallbacks) {
        getModel().setFallbacks(fallbacks);
    }

    default boolean isUpgradeFlag(final String flag) {
        return getModel().isUpgradeFlag(flag);
    }

    default void addUpgradeFlag(final String flag) {
        getModel().addUpgradeFlag(flag);
    }

    default Long getAuthorityVersion() {
        return getModel().getAuthorityVersion();
    }

    default String getMigrationCoreConfigFilePath() {
        return getModel().getMigrationCoreConfigFilePath();
    }

    default List<String> getMigrationCustomConfigFilesPaths() {
        return getModel().getMigrationCustomConfigFilesPaths();
    }
}
