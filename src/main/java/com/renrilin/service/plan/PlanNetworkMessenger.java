package com.renrilin.service.plan;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.peer.AuthorizedMessageSender;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Sends the plan network requests to an authority. The answers come back to the PlanNetworkAgent;
 * a request that can't be sent is logged and dropped.
 */
public class PlanNetworkMessenger {

    private static final Logger log = LoggerFactory.getLogger(PlanNetworkMessenger.class);

    /**
     * A plan and the destinations of it that an authority is asked about.
     */
    public static class PlanDestinations {
        private final PlanUid planUid;
        private final Set<DestinationGuid> destinationGuids;

        public PlanDestinations(PlanUid planUid, Set<DestinationGuid> destinationGuids) {
            this.planUid = planUid;
            this.destinationGuids = Set.copyOf(destinationGuids);
        }

        public PlanUid getPlanUid() {
            return planUid;
        }

        public Set<DestinationGuid> getDestinationGuids() {
            return destinationGuids;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PlanDestinations && Objects.equals(planUid, ((PlanDestinations) o).planUid)
                    && destinationGuids.equals(((PlanDestinations) o).destinationGuids);
        }

        @Override
        public int hashCode() {
            return Objects.hash(planUid, destinationGuids);
        }

        @Override
        public String toString() {
            return "PlanDestinations[planUid=" + planUid + ", destinations=" + destinationGuids + "]";
        }
    }

    private final AuthorizedMessageSender messenger;
    private final PlanNetworkMessageFactory messageFactory;

    public PlanNetworkMessenger(AuthorizedMessageSender messenger, PlanNetworkMessageFactory messageFactory) {
        this.messenger = messenger;
        this.messageFactory = messageFactory;
    }

    public void requestDestinations(ComputerGuid authorityGuid) {
        log.debug("Requesting destinations from {}", authorityGuid);
        messenger.safeSend(authorityGuid, messageFactory.buildDestinationsGetRequest());
    }

    public void requestPlans(ComputerGuid authorityGuid) {
        log.debug("Requesting plans from {}", authorityGuid);
        messenger.safeSend(authorityGuid, messageFactory.buildPlansGetRequest());
    }

    public void requestPlanStorage(ComputerGuid authorityGuid) {
        requestPlanStorage(authorityGuid, Collections.emptySet());
    }

    public void requestPlanStorage(ComputerGuid authorityGuid, Collection<PlanDestinations> planDestinations) {
        log.debug("Requesting plan storage from {} for {}", authorityGuid, planDestinations);
        messenger.safeSend(authorityGuid, messageFactory.buildStorageGetRequest(planDestinations));
    }

    /**
     * A null planDestinations asks for the networks of all of the device's plans.
     */
    public void requestPlanNetworks(ComputerGuid authorityGuid, Collection<PlanDestinations> planDestinations) {
        log.debug("Requesting plan networks from {} for {}", authorityGuid, planDestinations);
        messenger.safeSend(authorityGuid, messageFactory.buildPlanNetworksRequest(
                planDestinations == null ? Collections.emptySet() : planDestinations));
    }

    public void requestPlanMembership(ComputerGuid authorityGuid, Collection<Plan> plans) {
        log.debug("Requesting plan membership from {} for {}", authorityGuid, plans);
        messenger.safeSend(authorityGuid, messageFactory.buildPlanMembershipRequest(plans));
    }
}
