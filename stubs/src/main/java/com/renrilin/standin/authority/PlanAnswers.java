// Authority server stand-in: licensed features, destinations, plans, plan storage, plan networks and storage validation.
package com.renrilin.standin.authority;

import com.ixlatra.common.cpc.message.CPCCapacityMessage;
import com.ixlatra.common.cpc.message.CPCCapacityResponseMessage;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.protos.shared.authority.LicensedFeatureMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;
import com.renrilin.protos.shared.authority.StorageMessages;
import com.renrilin.protos.shared.common.CoreStructure;
import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers from the one plan of the config: its destination is the stand-in itself (or the second storage server the
 * config names), which stores the plan's archive. The plan's key is made on first use and kept.
 */
final class PlanAnswers {

    private final AuthorityConfig config;
    private final AuthorityState state;
    /** Where the devices save destinations: the names they give them, their folder archives. */
    final SocialNetwork socialNetwork;

    PlanAnswers(AuthorityConfig config, AuthorityState state) {
        this.config = config;
        this.state = state;
        this.socialNetwork = new SocialNetwork(config, state);
    }

    /**
     * No licensed features: what the stand-in hands out grants nothing.
     */
    LicensedFeatureMessages.LicensedFeatureGetResponse licensedFeatures() {
        return LicensedFeatureMessages.LicensedFeatureGetResponse.getDefaultInstance();
    }

    PlanAdministrationMessages.DestinationsGetResponse destinations() {
        return PlanAdministrationMessages.DestinationsGetResponse.newBuilder()
                .addDestinations(PlanAdministrationStructure.Destination.newBuilder().setDestinationGuid(config.destinationGuid)
                        .setName(config.destinationName).setAuthorityPeer(peer(PlanAdministrationStructure.PeerType.AUTHORITY)))
                .build();
    }

    /**
     * The plan, with the device that asks as its source computer.
     */
    PlanAdministrationMessages.PlansGetResponse plans(long deviceGuid) {
        if (state.planKey == null) {
            state.planKey = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createArchiveKeyFactory().createWithoutMetadata();
            state.save();
        }
        return PlanAdministrationMessages.PlansGetResponse.newBuilder()
                .addPlans(PlanAdministrationStructure.Plan.newBuilder().setPlanUid(config.planUid).setType(config.planType)
                        .setCreatorUid(String.valueOf(config.userId)).setName(config.planName)
                        .setDataKey(ByteString.copyFrom(state.planKey.getRawKey())).setSourceComputerGuid(deviceGuid))
                .build();
    }

    PlanAdministrationMessages.PlanMembershipResponse membership(PlanAdministrationMessages.PlanMembershipRequest request) {
        final PlanAdministrationMessages.PlanMembershipResponse.Builder response = PlanAdministrationMessages.PlanMembershipResponse.newBuilder();
        for (long planUid : request.getPlanUidsList()) {
            final boolean ours = planUid == config.planUid;
            response.addMembership(PlanAdministrationStructure.PlanMembership.newBuilder().setPlanUid(planUid).setPlanExists(ours)
                    .setPlanIsActive(ours).setUserIsMember(ours).setDeviceIsMember(ours));
        }
        return response.build();
    }

    PlanAdministrationMessages.PlanNetworksResponse networks(PlanAdministrationMessages.PlanNetworksRequest request) {
        final PlanAdministrationMessages.PlanNetworksResponse.Builder response = PlanAdministrationMessages.PlanNetworksResponse.newBuilder();
        if (asked(request.getPlanDestinationsList())) {
            response.addNetwork(PlanAdministrationStructure.PlanNetwork.newBuilder().setPlanPeerNetwork(
                    PlanAdministrationStructure.PlanPeerNetwork.newBuilder().setPlanUid(config.planUid)
                            .addPeers(peer(PlanAdministrationStructure.PeerType.STORAGE)).addDestinations(config.destinationGuid)));
        }
        return response.build();
    }

    StorageMessages.StorageGetResponse storage(StorageMessages.StorageGetRequest request) {
        final StorageMessages.StorageGetResponse.Builder response = StorageMessages.StorageGetResponse.newBuilder();
        if (asked(request.getPlanDestinationsList())) {
            response.addPlanStorage(planStorage());
        }
        return response.build();
    }

    /**
     * Takes the newer storage versions of the plan's storage; answers with the storage as held.
     */
    StorageMessages.StorageVersionUpdateResponse updateStorage(StorageMessages.StorageVersionUpdateRequest request) {
        final StorageMessages.StorageVersionUpdateResponse.Builder response = StorageMessages.StorageVersionUpdateResponse.newBuilder();
        for (CoreStructure.PlanStorage storage : request.getPlanStorageList()) {
            if (ours(storage)) {
                final CoreStructure.StorageVersion version = storage.getStorageVersion();
                if (version.getLocationVersion() > state.locationVersion) {
                    state.archiveVersion = version.getVersion();
                    state.locationId = version.getLocationId();
                    state.locationVersion = version.getLocationVersion();
                    state.save();
                }
                response.addPlanStorage(planStorage());
            }
        }
        return response.build();
    }

    /**
     * The plan's storage is confirmed here; storage of any other plan or destination is unknown.
     */
    StorageMessages.StorageValidationResponse validateStorage(StorageMessages.StorageValidationRequest request) {
        final StorageMessages.StorageValidationResponse.Builder response = StorageMessages.StorageValidationResponse.newBuilder();
        for (CoreStructure.PlanStorage storage : request.getPlanStorageList()) {
            if (ours(storage)) {
                response.addConfirmedStorage(storage.getPlanUid());
            } else {
                response.addUnknownStorage(storage.getPlanUid());
            }
        }
        return response.build();
    }

    /**
     * Room at the plan's destination only.
     */
    CPCCapacityResponseMessage capacity(CPCCapacityMessage request) {
        final Map<Long, Boolean> results = new HashMap<>();
        for (Long destinationGuid : request.getDestinationGuids()) {
            results.put(destinationGuid, destinationGuid == config.destinationGuid);
        }
        return new CPCCapacityResponseMessage(results);
    }

    /**
     * True when no plan destinations are named, or they name the plan at its destination.
     */
    private boolean asked(List<PlanAdministrationStructure.PlanDestinations> planDestinations) {
        return planDestinations.isEmpty() || planDestinations.stream().anyMatch(
                pd -> pd.getPlanUid() == config.planUid && pd.getDestinationGuidsList().contains(config.destinationGuid));
    }

    private boolean ours(CoreStructure.PlanStorage storage) {
        return storage.getPlanUid() == config.planUid && storage.getDestinationGuid() == config.destinationGuid;
    }

    private CoreStructure.PlanStorage planStorage() {
        return CoreStructure.PlanStorage.newBuilder().setPlanUid(config.planUid).setDestinationGuid(config.destinationGuid)
                .setStorageVersion(CoreStructure.StorageVersion.newBuilder().setVersion(state.archiveVersion)
                        .setLocationId(state.locationId).setLocationVersion(state.locationVersion))
                .build();
    }

    /**
     * The stand-in as a peer of the plan network, reached on loopback; as the storage peer, the second storage server
     * where the file names one.
     */
    private PlanAdministrationStructure.PlanPeer peer(PlanAdministrationStructure.PeerType type) {
        final boolean apart = type == PlanAdministrationStructure.PeerType.STORAGE && config.storageGuid != null;
        return PlanAdministrationStructure.PlanPeer.newBuilder().setGuid(apart ? config.storageGuid : config.guid).setClusterGuid(config.guid)
                .setDestinationGuid(config.destinationGuid)
                .setPrivateLocation(CoreStructure.Location.newBuilder().setAddress(AuthorityStandIn.HOST).setPort(apart ? config.storagePort : config.port))
                .setPeerType(type).build();
    }
}
