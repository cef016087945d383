/*
 * One-time upgrade step that copies the stored IPv4 preference back into the Java option entry
 * when the two disagree, and returns true only in that case. Either way, it records an upgrade
 * flag named after the class and saves the model, so isAlreadyApplied reports true afterwards.
 */
package com.renrilin.service.dscp;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.upgrade.IUpgrade;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.UniversalStorageService;

import javax.inject.Inject;

public class UpgradeRetainPreferIP4 implements IUpgrade {
    /**
     * The flag key is the simple class name, so renaming the class makes the step count as not
     * applied.
     */
    private static final String NAME = UpgradeRetainPreferIP4.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(UpgradeRetainPreferIP4.class, "DSCP:: ");

    @Inject
    private IServiceModel model;

    @Inject
    private UniversalStorageService universalStorageService;

    @Inject
    private JavaOptionUpdater updater;

    @Override
    public boolean isAlreadyApplied() {
        return model.getModel().isUpgradeFlag(NAME);
    }

    @Override
    public boolean run() {
        // A missing entry counts as false, and valueOf reads any text other than "true"
        // (case-insensitive) as false.
        final boolean preferIP4InOptionFile = updater.getOption(JavaOptionUpdater.Option.PREFER_IP4)
                                                     .map(Boolean::valueOf)
                                                     .orElse(false);

        final var uss = universalStorageService;
        // A missing storage property also counts as false, so both missing means no change.
        final boolean preferIP4InStorage = uss.getPropertyBoolean("device_network_dscp_preferIP4").orElse(false);

        var restart = false;

        log.trace("Should we update java.net.preferIPv4Stack system property (preferIP4InOptionFile={}, preferIP4InStorage={})?", preferIP4InOptionFile, preferIP4InStorage);

        // Storage wins. For example, storage true with no option entry sets the option to "true"
        // and returns true.
        if (preferIP4InStorage != preferIP4InOptionFile) {
            updater.setOption(JavaOptionUpdater.Option.PREFER_IP4, Boolean.toString(preferIP4InStorage));

            log.info("Update java.net.preferIPv4Stack system property to {} and restarting.", preferIP4InStorage);
            restart = true;
        } else {
            log.info("SKIP updating java.net.preferIPv4Stack system property, didn't change.");
        }

        // The flag is recorded whether or not anything changed, so the comparison runs only once.
        model.getModel().addUpgradeFlag(NAME);
        model.save();

        return restart;
    }

}
