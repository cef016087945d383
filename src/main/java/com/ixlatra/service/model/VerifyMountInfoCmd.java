/*
 * Reconciles mount version transactions between this node's social network model and usages
 * received from an authority, pushing back any usage whose local record is newer. execute keeps
 * only the existing usages whose destination computer belongs to the same provider authority as
 * this command, where null means local. For each one it finds the incoming usage with the same
 * source, target and destination and compares their MountVersionTx values. When the existing value
 * is greater, the incoming usage object is updated in place and an update message built from the
 * existing usage is sent either to the provider authority or through the CPC request path.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.cpc.message.CPCUsageVersionUpdateMessage;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VerifyMountInfoCmd {

    private static final Logger log = LoggerFactory.getLogger(VerifyMountInfoCmd.class, "VerifyMountInfoCmd:: ");

    private final PeerController peer;
    private final SocialNetworkModel existingModel;
    private final Collection<TargetComputerUsage> incomingTargetComputerUsages;
    /**
     * Null selects local destinations and CPC requests; a value selects destinations under that
     * provider authority and routes updates to it.
     */
    private final Long providerAuthorityGuid;

    public VerifyMountInfoCmd(PeerController peer, SocialNetworkModel existingModel, Collection<TargetComputerUsage> incomingTargetComputerUsages) {
        this(peer, existingModel, incomingTargetComputerUsages, null);
    }

    public VerifyMountInfoCmd(PeerController peer, SocialNetworkModel existingModel, Collection<TargetComputerUsage> incomingTargetComputerUsages,
            Long providerAuthorityGuid) {
        this.peer = peer;
        this.existingModel = existingModel;
        this.incomingTargetComputerUsages = incomingTargetComputerUsages;
        this.providerAuthorityGuid = providerAuthorityGuid;
    }

    public void execute() {
        try {
            log.info("START");
            Collection<TargetComputerUsage> existingDestinationUsages = getExistingDestinationUsages();
            for (TargetComputerUsage usage : existingDestinationUsages) {
                MountVersionTx existingMountVersionTx = usage.getMountVersionTx();
                // Usages that lack a version on either side, or that have no matching incoming
                // usage, are skipped rather than compared.
                if (existingMountVersionTx == null) {
                    continue;
                }

                TargetComputerUsage incoming = getMatchingUsage(usage, incomingTargetComputerUsages);
                if (incoming == null) {
                    continue;
                }

                MountVersionTx incomingMountVersionTx = incoming.getMountVersionTx();
                if (incomingMountVersionTx == null) {
                    continue;
                }

                // Only a strictly newer existing version acts; an equal or older one leaves the
                // incoming usage untouched. The incoming object is changed in place, so the
                // caller's collection sees the newer version and mount peer override.
                if (existingMountVersionTx.compareTo(incomingMountVersionTx) > 0) {
                    // existing version trumps incoming version.  update it.
                    incoming.setMountVersionTx(existingMountVersionTx);
                    incoming.setMountPeerOverride(usage.getMountPeerOverride());
                    log.info("Incoming mount version is older! Telling the authority about our usage. existing={}, incoming={}, providerAuthorityGuid={}", usage, incoming, providerAuthorityGuid);
                    CPCUsageVersionUpdateMessage msg = new CPCUsageVersionUpdateMessage(usage);
                    // Could be for local authority or remote
                    if (providerAuthorityGuid != null) {
                        peer.sendProviderAuthorityRequest(providerAuthorityGuid, msg);
                    } else {
                        peer.sendCPCRequest(msg);
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops processing of the remaining usages and is only logged.
            log.warn("Problem verifying mount info!", e);
        } finally {
            log.info("DONE");
        }
    }

    private Collection<TargetComputerUsage> getExistingDestinationUsages() {
        List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();
        for (TargetComputerUsage usage : existingModel.getTargetComputerUsages()) {
            Long destGuid = usage.getDestinationGuid();
            // Usages with no destination GUID, or whose destination computer is not in the model,
            // cannot be scoped and are left out.
            if (destGuid == null) {
                continue;
            }

            Computer dest = existingModel.getComputer(destGuid);
            if (dest == null) {
                continue;
            }

            // Either both destinations and our passed in parameter are local or remote and the same guid
            Long usageProvAuthGuid = dest.getProviderAuthorityGuid();
            boolean add = true;
            // Example: with providerAuthorityGuid 7, a destination under authority 7 is kept,
            // while one with no authority or with authority 8 is dropped; with null, only
            // destinations with no provider authority are kept.
            if (providerAuthorityGuid == null) {
                if (usageProvAuthGuid != null) {
                    add = false;
                }
            } else {
                if (usageProvAuthGuid == null) {
                    add = false;
                } else if (!providerAuthorityGuid.equals(usageProvAuthGuid)) {
                    add = false;
                }
            }
            if (add) {
                usages.add(usage);
            }
        }
        return usages;
    }

    /**
     * Returns the first usage in the collection that matches on source, target and destination
     * GUID, or null when none matches.
     */
    private static TargetComputerUsage getMatchingUsage(TargetComputerUsage toMatch, Collection<TargetComputerUsage> targetComputerUsages) {
        for (TargetComputerUsage u : targetComputerUsages) {
            if (u.getSourceGuid() == toMatch.getSourceGuid() && u.getTargetGuid() == toMatch.getTargetGuid()
                    && LangUtils.equals(u.getDestinationGuid(), toMatch.getDestinationGuid())) {
                return u;
            }
        }
        return null;
    }
}
