/*
 * Decides whether an incoming set of computers adds a storage-server target that the existing
 * social network model does not already have. execute first collects the GUIDs of existing
 * computers that are both storage servers and targets. It then scans the incoming computers for
 * the first such computer whose GUID is missing from that set.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Compares the incoming target storage servers with those in the existing model and returns true
 * if any of the incoming target storage servers are new.
 */
public class UsingNewStorageNodesCmd {

    private static final Logger log = LoggerFactory.getLogger(UsingNewStorageNodesCmd.class, "UsingNewStorageNodesCmd:: ");

    private final SocialNetworkModel existingModel;
    private final Collection<Computer> incomingTargetComputers;

    public UsingNewStorageNodesCmd(final SocialNetworkModel existingModel, final Collection<Computer> incomingTargetComputers) {
        this.existingModel = existingModel;
        this.incomingTargetComputers = incomingTargetComputers;
    }

    public boolean execute() {
        try {
            log.info("START");
            Set<Long> guidsInUse = getStorageServerGuidsInUse();
            // Example: with existing target storage GUIDs {10, 20} and incoming {20, 30}, the scan
            // returns true at 30; an empty incoming collection returns false.
            for (Computer c : incomingTargetComputers) {
                if (c.isStorageServer() && c.isTarget()) {
                    boolean inUse = guidsInUse.contains(c.getGuid());
                    if (!inUse) {
                        log.info("New storage server being used. {}", c);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null model or collection, is logged and reported as false,
            // the same as finding nothing new.
            log.warn("Problem getting new storage servers!", e);
        } finally {
            log.info("DONE");
        }
        return false;
    }

    private Set<Long> getStorageServerGuidsInUse() {
        Set<Long> guids = new HashSet<Long>();
        for (Computer c : existingModel.getComputers()) {
            if (c.isStorageServer() && c.isTarget()) {
                guids.add(c.getGuid());
            }
        }
        return guids;
    }
}
