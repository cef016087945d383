package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.dscp.UpgradeRetainPreferIP4;
import com.renrilin.service.maxheapmemory.UpgradeRetainMemoryMaxHeap;
import com.lorbetec.service.tamperdetection.UpgradeToResetTamperDetectionState;
import com.google.common.collect.ImmutableList;
import com.google.inject.Injector;

import java.util.Objects;

/**
 * The manager invokes each upgrade that has not yet been applied.
 */
public class UpgradeManager {
    private static final Logger log = LoggerFactory.getLogger(UpgradeManager.class);

    // New upgrades must be added here
    private ImmutableList<Class<? extends IUpgrade>> register() {
        final ImmutableList.Builder<Class<? extends IUpgrade>> upgrades = ImmutableList.builder();

        upgrades.add(UpgradeRetainPreferIP4.class);

        // Retain max heap set by the user
        upgrades.add(UpgradeRetainMemoryMaxHeap.class);

        // reset tamperdetection state
        upgrades.add(UpgradeToResetTamperDetectionState.class);

        // Remove forensics filesystem metadata
        upgrades.add(UpgradeRemoveForensicsMetadata.class);

        // Move the macOS cache directory
        upgrades.add(UpgradeMacOsCacheDirectory.class);

        return upgrades.build();
    }

    /**
     * Run all registered upgrades one at a time in the order registered
     * @param injector the service level injector
     * @return true if service restart is needed, false otherwise
     */
    public boolean run(final Injector injector) {
        log.debug("Running UpgradeManager...");

        // Capture this first to assess if a save is needed.
        final ServiceConfig conf = injector.getInstance(ServiceConfig.class);
        // This is read before any upgrade runs so changes can be detected afterwards. The value
        // may be null, hence Objects.equals.
        final Long origConfigDateMs = conf.configDateMs.getValue();
        final long origConfigVersion = conf.getVersion();

        final ImmutableList<Class<? extends IUpgrade>> upgrades = register();

        boolean restart = runUpgrades(upgrades, injector);

        final Long newConfigDateMs = conf.configDateMs.getValue();
        final long newVersion = conf.getVersion();

        // TODO should we always save the config, we already know a change occurred?
        // if there was any change to the version number or last updated date then save
        if (!Objects.equals(origConfigDateMs, newConfigDateMs) || origConfigVersion != newVersion) {
            // This saves only when the config date or version changed. An upgrade that alters
            // neither is not saved by this method.
            conf.save(true);
        }

        return restart;
    }

    /**
     * Runs each passed upgrade that has not yet been applied.
     *
     * @return true if restart is needed, false if not
     */
    private boolean runUpgrades(final ImmutableList<Class<? extends IUpgrade>> upgrades, final Injector injector) {
        boolean restart = false;
        for (Class<? extends IUpgrade> upgradeClass : upgrades) {
            // Instances come from the injector so their fields are injected before the check and
            // the run.
            final IUpgrade upgrade = injector.getInstance(upgradeClass);
            if (this.isAlreadyApplied(upgrade)) {
                log.info("SKIP upgrade {} - already applied", upgradeClass);
                continue;
            }

            try {
                log.info("APPLY upgrade {}", upgradeClass);
                boolean upgradeRestart = upgrade.run();
                log.info("Finished applying {}{}", upgradeClass, upgradeRestart ? " (restart)" : "");
                // A restart is needed if any single upgrade asks for one. A throwing upgrade
                // requests no restart and does not stop the ones after it.
                restart |= upgradeRestart;
            } catch (Throwable e) {
                log.warn("Problem running upgrade {}", upgradeClass, e);
            }
        }

        return restart;
    }

    /**
     * Checks whether the upgrade has already been applied. If the check itself fails, the upgrade is treated as
     * applied so that it is skipped.
     */
    private boolean isAlreadyApplied(final IUpgrade u) {
        try {
            return u.isAlreadyApplied();
        } catch (Throwable e) {
            log.warn("Problem checking if upgrade was already applied, u={}", u, e);
        }

        return true; // If we cannot validate stored upgrade flags then we're in a really bad state and the best we
                     // can do is stop all possible upgrade scripts from running. This case should be very very rare.
    }

}
