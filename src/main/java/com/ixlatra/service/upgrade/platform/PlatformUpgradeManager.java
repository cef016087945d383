package com.ixlatra.service.upgrade.platform;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.upgrade.platform.storage.UpgradeLevelDbEncryption;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.NoSuchElementException;

/**
 * A standalone {@link PlatformUpgradeManager} is used to run separate platform upgrades, each only if it has not
 * already been applied.
 *
 */
public class PlatformUpgradeManager {
    private static final Logger log = LoggerFactory.getLogger(PlatformUpgradeManager.class, "PLATFORM_UPGRADE:: ");

    /**
     * @return a list of {@link IPlatformUpgrade}. The order of the list is the order in which the upgrades are run.
     */
    private ImmutableList<Class<? extends IPlatformUpgrade>> register() {
        // List order is run order. An upgrade that depends on another must be added after it.
        ImmutableList.Builder<Class<? extends IPlatformUpgrade>> upgrades = ImmutableList.builder();

        upgrades.add(UpgradeLevelDbEncryption.class);

        // MOVE THE MODEL+CONFIG INTO THE UDB
        upgrades.add(UpgradeMoveServiceModelAndConfigToUDB.class);

        // MOVE THE LOGINKEY FROM service.login INTO THE UDB
        upgrades.add(MoveLoginKeyToUDBPlatformUpgrade.class);

        return upgrades.build();
    }

    /**
     * A new injector per call, so every singleton in the module, eager ones included, is built
     * fresh for this run.
     */
    public void run(final AbstractModule guiceModule) {
        final Injector injector = Guice.createInjector(guiceModule);
        final ImmutableList<Class<? extends IPlatformUpgrade>> upgrades = register();
        if (shouldRunUpgrades(injector)) {
            log.info("A platform upgrade may be required. Running platform upgrades.");
            runUpgrades(upgrades, injector);
        } else {
            log.info("No platform upgrade is required.");
        }
    }

    /**
     * The goal is to avoid running additional upgrade logic for normal upgrades.
     *
     * @param injector the injector providing the upgrade services
     * @return true if the upgrade logic should be run.
     */
    private boolean shouldRunUpgrades(final Injector injector) {
        final PlatformUpgradeObjectService objectService = injector.getInstance(PlatformUpgradeObjectService.class);
        final IPlatformUpgradeFileUtility upgradeFileUtility = injector.getInstance(IPlatformUpgradeFileUtility.class);

        final ServiceConfig config;
        try {
            // If the config is missing from the UDB, the move has not happened yet. Upgrades then
            // run only if my.service.xml is still on disk. Any other failure reading the UDB runs
            // them.
            config = (objectService.getConfig());
        } catch (final NoSuchElementException noSuchElementException) {
            return upgradeFileUtility.isServiceConfigOnDisk();
        } catch (final Exception e) {
            return true;
        }

        final long currentVersion = CPVersion.getVersion();
        Long lastKnownVersion = config.servicePeer.lastKnownVersion.getValue();
        log.info("lastKnownVersion: {}, currentVersion: {}", lastKnownVersion, currentVersion);
        // Example: stored version null or lower than current runs upgrades. Equal versions fall
        // through to the build number check.
        if (lastKnownVersion == null || lastKnownVersion < currentVersion) {
            // always run the upgrade if version is upgrading
            return true;
        } else if (lastKnownVersion == currentVersion) {
            // we also compare the lastKnownBuildNumber against the actual buildNumber as in some cases, only the build number changes.
            // in these cases we DO want to run an upgrade.
            final long currentBuildNumber = CPVersion.getBuildNumberAsLong();
            // A missing build number counts as 0, so any positive current build runs upgrades.
            Long lastKnownBuildNumber = config.servicePeer.lastKnownBuildNumber.getValue();
            lastKnownBuildNumber = lastKnownBuildNumber == null ? 0 : lastKnownBuildNumber;
            return lastKnownBuildNumber < currentBuildNumber;
        }

        // Reached only when the stored version is newer than the running one, so a downgrade skips
        // all upgrades.
        return false;
    }

    private void runUpgrades(final ImmutableList<Class<? extends IPlatformUpgrade>> upgrades, final Injector injector) {
        // A sequential stream handles one element at a time. Each upgrade is built and checked
        // just before it runs, so its check sees the effects of earlier upgrades.
        upgrades.stream()
                .map(injector::getInstance)
                .filter(u -> !isAlreadyApplied(u))
                .forEach(this::runUpgrade);
    }

    /**
     * Failures, Errors included, are logged and swallowed, so one failing upgrade does not stop
     * the later ones.
     */
    private void runUpgrade(final IPlatformUpgrade upgrade) {
        try {
            log.info("APPLY platform upgrade {}", upgrade.getClassName());
            upgrade.run();
            log.info("Finished applying {}", upgrade.getClassName());
        } catch (final Throwable e) {
            log.warn("Problem running platform upgrade {}", upgrade.getClassName(), e);
        }
    }

    private boolean isAlreadyApplied(final IPlatformUpgrade u) {
        try {
            final boolean applied = u.isAlreadyApplied();
            if (applied) {
                log.info("SKIP platform upgrade {} - already applied", u.getClassName());
            }
            return applied;
        } catch (final Throwable e) {
            log.warn("Problem checking if upgrade was already applied, u={}", u, e);
            return true; // return true so that the upgrade does not get applied again.
        }
    }

}
