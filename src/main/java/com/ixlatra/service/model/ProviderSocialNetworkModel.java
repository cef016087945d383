/*
 * Holds the social network of one provider cluster by wrapping a single SocialNetworkModel, whose
 * object is also the lock for the update and for the filtering queries.
 * updateProviderSocialNetwork first marks the server computers it is given with provider roles and
 * this cluster's guid. It then hands users, computers, usages and plan mappings to the wrapped
 * model. The query methods read the wrapped model's contents back out, filtered by those roles or
 * by destination guid. init passes null to the wrapped model's init, and ServiceModel.init calls
 * it for each provider model already stored.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProviderSocialNetworkModel extends Model {
    private static final long serialVersionUID = 2217285712987727006L;
    private static final Logger log = LoggerFactory.getLogger(ProviderSocialNetworkModel.class);

    /**
     * Key under which ServiceModel stores this model, and the guid stamped as provider authority
     * guid on every incoming server.
     */
    private final long providerClusterGuid;
    /**
     * Final, so the object used as the lock below never changes for the life of this model.
     */
    private final SocialNetworkModel providerSocial = new SocialNetworkModel();

    public ProviderSocialNetworkModel(long providerClusterGuid) {
        this.providerClusterGuid = providerClusterGuid;
    }

    public void init() {
        providerSocial.init(null);
    }

    public long getProviderClusterGuid() {
        return providerClusterGuid;
    }

    public SocialNetworkModel getProviderSocial() {
        return providerSocial;
    }

    /**
     * Returns the first computer flagged as provider authority, in the wrapped model's computer
     * order, or null when no computer carries the flag.
     */
    public Computer getProviderAuthority() {
        synchronized (providerSocial) {
            for (Computer c : providerSocial.getComputers()) {
                if (c.isProviderAuthority()) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Changes the passed Computer objects in place before storing them. Example: a server with
     * isCpc true, isAvailableTarget false, and a usage whose target guid equals its guid with
     * destination guid 7 ends with provider authority, storage server and restore server set, and
     * destination guid 7.
     */
    public void updateProviderSocialNetwork(Collection<User> users, Collection<Computer> computers,
                                            Collection<TargetComputerUsage> targetComputerUsages,
                                            Map<Long, Long> backupSetIdPlanUids, Map<Long, Set<Long>> planUidDestinationIds) {
        synchronized (providerSocial) {
            for (Computer c : computers) {
                // mark providerAuthority, providerDestination and destination
                if (c.isServer()) {
                    if (c.isCpc()) {
                        c.setProviderAuthority(true);
                    }
                    if (c.isAvailableTarget()) {
                        c.setProviderDestination(true);
                    }
                    c.setProviderAuthorityGuid(providerClusterGuid);

                    c.setStorageServer(true);
                    // Tests the flags as they stand after the two steps above, so a CPC server
                    // that is not an available target takes this branch.
                    if (c.isProviderAuthority() && !c.isProviderDestination()) {
                        Long providerDestinationGuid = getProviderDestinationGuid(c, targetComputerUsages);
                        // With no matching usage, or a matching usage whose destination guid is
                        // null, the computer gets no restore server flag or destination guid.
                        if (providerDestinationGuid != null) {
                            c.setRestoreServer(true);
                            c.setDestinationGuid(providerDestinationGuid);
                        }
                    }

                }
            }
            // The plan mappings are set right after the update inside the same lock, so a reader
            // holding the lock sees computers and mappings from one call.
            providerSocial.update(users, computers, targetComputerUsages, true);
            providerSocial.setBackupSetIdPlanUids(backupSetIdPlanUids);
            providerSocial.setPlanUidTargetComputerGuids(planUidDestinationIds);
        }
    }

    /**
     * Linear scan that returns the destination guid of the first usage whose target guid equals
     * the computer's guid, or null when none match.
     */
    private static Long getProviderDestinationGuid(Computer c, Collection<TargetComputerUsage> targetComputerUsages) {
        for (TargetComputerUsage usage : targetComputerUsages) {
            if (usage.getTargetGuid() == c.getGuid()) {
                return usage.getDestinationGuid();
            }
        }
        return null;
    }

    /**
     * Builds a new list under the lock, so the caller can iterate the servers after the lock is
     * released.
     */
    public List<Computer> getProviderServers() {
        List<Computer> servers;
        synchronized (providerSocial) {
            servers = new ArrayList<Computer>();
            for (Computer computer : providerSocial.getComputers()) {
                if (computer.isServer()) {
                    servers.add(computer);
                }
            }
        }
        return servers;
    }

    /**
     * Delegates to SocialNetworkModel's static check, passing the wrapped model's current computer
     * list.
     */
    public boolean hasNullAddressDestinations() {
        List<Computer> computers = this.providerSocial.getComputers();
        return SocialNetworkModel.hasNullAddressDestinations(computers);
    }

    /**
     * Returns a new list holding only usages with a non-null destination guid, in the wrapped
     * model's order.
     */
    public List<TargetComputerUsage> getProviderDestinationUsages() {
        List<TargetComputerUsage> serverUsages;
        synchronized (providerSocial) {
            serverUsages = new ArrayList<TargetComputerUsage>();
            for (TargetComputerUsage usage : providerSocial.getTargetComputerUsages()) {
                if (usage.getDestinationGuid() != null) {
                    serverUsages.add(usage);
                }
            }
        }
        return serverUsages;
    }

    /**
     * The end marker closes this provider's block, since the wrapped model logs its own lines in
     * between.
     */
    public void log() {
        log.info("ProviderSocialNetworkModel.providerClusterGuid=" + providerClusterGuid);
        providerSocial.log();
        log.info("ProviderSocialNetworkModel =END=");
    }
}
