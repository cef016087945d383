/*
 * Copies a provider's servers and destination usages into the local social network model. It does
 * this only when both the local model and the provider's server list contain the provider
 * authority computer for the provider cluster guid. The result pairs the local authority found
 * before the update with the provider's one, so callers can check whether its guid changed.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.List;

/**
 * Merges the provider model's servers and destination usages into the social network model.
 */
public class MergeProviderCmd {
    private static final Logger log = LoggerFactory.getLogger(MergeProviderCmd.class, "MergeProviderCmd:: ");

    private final SocialNetworkModel myModel;
    private final ProviderSocialNetworkModel providerModel;
    private final long providerAuthorityGuid;

    public MergeProviderCmd(final SocialNetworkModel myModel, final ProviderSocialNetworkModel providerModel) {
        this.myModel = myModel;
        this.providerModel = providerModel;
        // Read once here, so later changes in the provider model's cluster guid don't affect this
        // command.
        this.providerAuthorityGuid = providerModel.getProviderClusterGuid();
    }

    /**
     * Updates myModel's provider computers and usages from the provider model.
     * Returns the old and new provider authority computers if successful.
     * Returns null if either provider authority computer is missing.
     */
    public ProviderMergeResult execute() {
        log.info("START, providerAuthorityGuid={}", this.providerAuthorityGuid);

        final Computer myProviderAuthority = getProviderAuthority(providerAuthorityGuid, myModel.getComputers());
        // Both authority checks run before any update, so a null result leaves the local model
        // unchanged.
        if (myProviderAuthority == null) {
            log.warn("My provider authority computer missing!");
            return null;
        }

        final List<Computer> providerServers = providerModel.getProviderServers();
        final List<TargetComputerUsage> providerUsages = providerModel.getProviderDestinationUsages();

        final Computer remoteProviderAuthority = getProviderAuthority(providerAuthorityGuid, providerServers);
        if (remoteProviderAuthority == null) {
            log.info("Remote provider authority computer missing!");
            return null;
        }

        // Computers are updated before usages, both under the same authority guid.
        myModel.updateProviderComputers(providerAuthorityGuid, providerServers);
        myModel.updateProviderUsages(providerAuthorityGuid, providerUsages);

        return new ProviderMergeResult(myProviderAuthority, remoteProviderAuthority);
    }

    private Computer getProviderAuthority(final long providerAuthorityGuid, final List<Computer> computers) {
        // Returns the first computer in list order that is a provider authority with a non-null
        // guid equal to the one asked for, or null if none is found.
        for (final var c : computers) {
            if (c.isProviderAuthority()) {
                final var provGuid = c.getProviderAuthorityGuid();
                if (provGuid != null && provGuid.longValue() == providerAuthorityGuid) {
                    return c;
                }
            }
        }
        return null;
    }

    public static final class ProviderMergeResult {
        public final Computer oldProviderAuthority;
        public final Computer newProviderAuthority;

        public ProviderMergeResult(final Computer oldProviderAuthority, final Computer newProviderAuthority) {
            this.oldProviderAuthority = oldProviderAuthority;
            this.newProviderAuthority = newProviderAuthority;
        }

        /**
         * True when the two computers carry different guids, for example a local authority of 10
         * and a provider authority of 12.
         */
        public boolean hasAuthorityGuidChanged() {
            final boolean changed = (oldProviderAuthority.getGuid() != newProviderAuthority.getGuid());
            return changed;
        }

        @Override
        public String toString() {
            return "ProviderMergeResult [old=" + oldProviderAuthority + ", new=" + newProviderAuthority + "]";
        }
    }
}
