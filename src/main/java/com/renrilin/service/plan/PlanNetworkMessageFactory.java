package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;
import com.renrilin.protos.shared.authority.StorageMessages;

import java.util.Collection;

/**
 * Builds the plan network and storage requests sent to authorities and storage peers.
 */
public class PlanNetworkMessageFactory {

    public StorageMessages.StorageVersionUpdateRequest buildStorageVersionUpdateRequest(Collection<PlanStorage> storage) {
        StorageMessages.StorageVersionUpdateRequest.Builder builder = StorageMessages.StorageVersionUpdateRequest.newBuilder();
        storage.forEach(s -> builder.addPlanStorage(PlanNetworkProtoAdapter.toProto(s)));
        return builder.build();
    }

    public StorageMessages.StorageValidationRequest buildStorageValidationRequest(Collection<PlanStorage> storage) {
        StorageMessages.StorageValidationRequest.Builder builder = StorageMessages.StorageValidationRequest.newBuilder();
        storage.forEach(s -> builder.addPlanStorage(PlanNetworkProtoAdapter.toProto(s)));
        return builder.build();
    }

    PlanAdministrationMessages.DestinationsGetRequest buildDestinationsGetRequest() {
        return PlanAdministrationMessages.DestinationsGetRequest.getDefaultInstance();
    }

    PlanAdministrationMessages.PlansGetRequest buildPlansGetRequest() {
        return PlanAdministrationMessages.PlansGetRequest.getDefaultInstance();
    }

    /**
     * With no plan destinations the authority answers with all storage of the device's plans.
     */
    StorageMessages.StorageGetRequest buildStorageGetRequest(Collection<PlanNetworkMessenger.PlanDestinations> planDestinations) {
        StorageMessages.StorageGetRequest.Builder builder = StorageMessages.StorageGetRequest.newBuilder();
        planDestinations.forEach(pd -> builder.addPlanDestinations(toProto(pd)));
        return builder.build();
    }

    /**
     * With no plan destinations the authority answers with the networks of all the device's plans.
     */
    PlanAdministrationMessages.PlanNetworksRequest buildPlanNetworksRequest(
            Collection<PlanNetworkMessenger.PlanDestinations> planDestinations) {
        PlanAdministrationMessages.PlanNetworksRequest.Builder builder = PlanAdministrationMessages.PlanNetworksRequest.newBuilder();
        planDestinations.forEach(pd -> builder.addPlanDestinations(toProto(pd)));
        return builder.build();
    }

    PlanAdministrationMessages.PlanMembershipRequest buildPlanMembershipRequest(Collection<Plan> plans) {
        PlanAdministrationMessages.PlanMembershipRequest.Builder builder = PlanAdministrationMessages.PlanMembershipRequest.newBuilder();
        plans.forEach(p -> builder.addPlanUids(p.getPlanUid().asPrimitive()));
        return builder.build();
    }

    private static PlanAdministrationStructure.PlanDestinations toProto(PlanNetworkMessenger.PlanDestinations pd) {
        PlanAdministrationStructure.PlanDestinations.Builder builder = PlanAdministrationStructure.PlanDestinations.newBuilder()
                .setPlanUid(pd.getPlanUid().asPrimitive());
        for (DestinationGuid guid : pd.getDestinationGuids()) {
            builder.addDestinationGuids(guid.asPrimitive());
        }
        return builder.build();
    }
}
