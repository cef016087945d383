/*
 * Platform upgrade that moves the service config (my.service.xml) and the service model from files
 * in the conf directory into universal storage, then deletes both files. It counts as applied only
 * when both the model and the config can be read back from storage. run loads the config first and
 * aborts if that fails, while loading the model never fails. Both are persisted before either file
 * is deleted, so a failed persist leaves the files in place for a later attempt.
 */
package com.ixlatra.service.upgrade.platform;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.inject.Inject;

import java.nio.file.Path;
import java.util.NoSuchElementException;

public class UpgradeMoveServiceModelAndConfigToUDB implements IPlatformUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeMoveServiceModelAndConfigToUDB.class,
            UpgradeMoveServiceModelAndConfigToUDB.class.getSimpleName() + "::");

    private final PlatformUpgradeObjectService objectProvider;
    private final IPlatformUpgradeFileUtility upgradeFileUtility;

    @Inject
    public UpgradeMoveServiceModelAndConfigToUDB(final PlatformUpgradeObjectService objectProvider, final IPlatformUpgradeFileUtility upgradeFileUtility) {
        this.objectProvider = objectProvider;
        this.upgradeFileUtility = upgradeFileUtility;
    }

    @Override
    public boolean isAlreadyApplied() {
        // The model is checked first; if it is missing, the config is not read at all.
        try {
            objectProvider.getModel();
            objectProvider.getConfig();
        } catch (final NoSuchElementException e) {
            log.debug("Unable to find service model or config in universal storage. Upgrade is needed.");
            // Only NoSuchElementException means "not applied"; other failures, such as
            // DebugRuntimeException, propagate, and PlatformUpgradeManager then treats the upgrade
            // as applied.
            return false;
        }
        log.debug("Able to find service model and config in universal storage. Upgrade is not needed.");
        return true;
    }

    @Override
    public void run() {
        log.info("Upgrading service model and config by moving them to universal storage.");

        final Path modelPath = upgradeFileUtility.getServiceModelPath();
        final Path configPath = upgradeFileUtility.getServiceConfigPath();

        final ServiceConfig config;
        try {
            // The config is loaded first, so a missing or unreadable config stops the upgrade
            // before anything is written or deleted.
            config = upgradeFileUtility.loadMyServiceXml();
        } catch (final Exception e) {
            // without the config nothing is moved into the UDB
            throw new DebugRuntimeException("ERROR! Config cannot be loaded from disk. ServiceModel and ServiceConfig will not be loaded into UDB, data will be lost.");
        }
        // Never null; a missing or corrupt service.model yields an empty model, which is still
        // persisted.
        final ServiceModel model = upgradeFileUtility.loadServiceModel(modelPath);

        // persist to UDB
        log.info("Persisting service model and config in universal storage.");
        // Each persist call throws DebugRuntimeException on failure, which stops run before the
        // deletes; if the model is saved but the config is not, isAlreadyApplied still returns
        // false next time.
        objectProvider.persistServiceModel(model);
        objectProvider.persistConfig(config);

        log.info("Deleting service model and config from disk.");
        // A failed delete is only logged, so a leftover model file neither stops the config delete
        // nor marks the upgrade as failed.
        upgradeFileUtility.delete(modelPath);
        upgradeFileUtility.delete(configPath);
        log.info("Finished upgrading service model and config.");
    }
}
