/*
 * Records a new IPv4 preference in two places: the PREFER_IP4 Java option entry and the storage
 * key device_network_dscp_preferIP4. Both are written on each call, so they agree afterwards,
 * which is the pair UpgradeRetainPreferIP4 compares.
 */
package com.renrilin.service.dscp;

import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.storage.UniversalStorageService;

import javax.inject.Inject;

public class PreferIP4UpdateCmd extends ClientCmd<Void> {
    private static final Logger log = LoggerFactory.getLogger(PreferIP4UpdateCmd.class, "DSCP:: ");

    @Inject
    private UniversalStorageService storage;

    @Inject
    private JavaOptionUpdater updater;

    private boolean preferIP4;

    public PreferIP4UpdateCmd(boolean preferIPv4) {
        preferIP4 = preferIPv4;
    }

    @Override
    public Void exec() {
        updater.setOption(JavaOptionUpdater.Option.PREFER_IP4, Boolean.toString(preferIP4));

        // UpgradeRetainPreferIP4 treats this storage value as the one to keep when the option
        // entry disagrees.
        storage.setPropertyBoolean("device_network_dscp_preferIP4", preferIP4);
        log.info("Updated java.net.preferIPv4Stack system property (preferIP4={}).", preferIP4);

        return null;
    }
}
