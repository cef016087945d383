/*
 * Converts between protobuf messages and the plan model objects with static methods. Each
 * fromProto reads required fields directly and reads an optional field only when its has-method is
 * true. An absent optional field gives null, or 0 for a destination's authority cluster. The
 * collection helpers apply the single-item converters to each element, and key byte strings of
 * length zero become null rather than an object. The two toProto methods write the reverse mapping
 * for storage records and plans, skipping null optional values.
 */
package com.renrilin.service.plan;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;
import com.renrilin.protos.shared.common.CoreStructure;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlanNetworkProtoAdapter {

    /**
     * Converts a Collection of Destination protos to a List of Destinations
     */
    public static List<Destination> destinationsFromProto(Collection<PlanAdministrationStructure.Destination> protos) {
        // Presizes the list to the input count; a null collection throws NullPointerException.
        List<Destination> destinations = new ArrayList<>(protos.size());
        for (PlanAdministrationStructure.Destination proto : protos) {
            destinations.add(fromProto(proto));
        }
        return destinations;
    }

    /**
     * Converts a proto Destination to a non-proto Destination
     */
    public static Destination fromProto(PlanAdministrationStructure.Destination proto) {
        DestinationGuid guid = DestinationGuid.of(proto.getDestinationGuid());
        String name = proto.getName();
        // Stays 0 when no authority peer is present, and getDestinationsInAuthorityCluster
        // compares against this value.
        long authClusterGuid = 0;
        if (proto.hasAuthorityPeer()) {
            authClusterGuid = proto.getAuthorityPeer().getClusterGuid();
        }

        return new Destination(guid, name, authClusterGuid);
    }

    public static List<Plan> plansFromProto(Collection<PlanAdministrationStructure.Plan> protos) {
        List<Plan> list = new ArrayList<>(protos.size());
        for (PlanAdministrationStructure.Plan proto : protos) {
            list.add(fromProto(proto));
        }
        return list;
    }

    public static Plan fromProto(PlanAdministrationStructure.Plan proto) {
        PlanUid planUid = PlanUid.of(proto.getPlanUid());
        // Maps enums by constant name, so each proto PlanType needs a model constant with the same
        // name, or valueOf throws IllegalArgumentException.
        PlanType planType = PlanType.valueOf(proto.getType().name());
        String creatorUid = proto.getCreatorUid();
        int archiveHashStrategyVersion = proto.getArchiveHashStrategyVersion();
        Plan plan = new Plan(planUid, planType, creatorUid, archiveHashStrategyVersion);
        // The setters are called only for fields that are present; a data key of zero bytes still
        // ends up as null through dataKeyFromProto.
        if (proto.hasName()) {
            plan.setName(proto.getName());
        }
        if (proto.hasDataKey()) {
            plan.setDataEncryptionKey(dataKeyFromProto(proto.getDataKey()));
        }
        if (proto.hasSourceComputerGuid()) {
            plan.setSourceComputerGuid(proto.getSourceComputerGuid());
        }
        return plan;
    }

    public static List<StorageManager.PeerPlanStorage> peerPlanStorageFromProto(
            Collection<PlanAdministrationStructure.PeerPlanStorage> protos) {
        List<StorageManager.PeerPlanStorage> list = new ArrayList<>(protos.size());
        for (PlanAdministrationStructure.PeerPlanStorage proto : protos) {
            list.add(fromProto(proto));
        }
        return list;
    }

    public static StorageManager.PeerPlanStorage fromProto(PlanAdministrationStructure.PeerPlanStorage proto) {
        PlanStorage storage = fromProto(proto.getPlanStorage());
        // The location field is itself a PlanPeer message, so the PlanPeer overload converts it.
        PlanPeer storagePeer = fromProto(proto.getLocation());
        return new StorageManager.PeerPlanStorage(storage, storagePeer);
    }

    public static List<PlanStorage> planStorageFromProto(Collection<CoreStructure.PlanStorage> protos) {
        List<PlanStorage> list = new ArrayList<>(protos.size());
        for (CoreStructure.PlanStorage proto : protos) {
            list.add(fromProto(proto));
        }
        return list;
    }

    public static PlanStorage fromProto(CoreStructure.PlanStorage proto) {
        PlanUid planUid = PlanUid.of(proto.getPlanUid());
        long destinationGuid = proto.getDestinationGuid();
        // Boxed types let an absent storage version stay null; when the message is present all
        // three values are read, and any subfield left unset inside it comes back as protobuf's
        // default 0.
        Long archiveVersion = null;
        Integer locationId = null;
        Integer locationVersion = null;
        if (proto.hasStorageVersion()) {
            archiveVersion = proto.getStorageVersion().getVersion();
            locationId = proto.getStorageVersion().getLocationId();
            locationVersion = proto.getStorageVersion().getLocationVersion();
        }
        PlanStorage planStorage = PlanStorage.newBuilder().planUid(planUid)
                .destinationGuid(DestinationGuid.of(destinationGuid)).archiveVersion(archiveVersion)
                .locationId(locationId).locationVersion(locationVersion).build();
        return planStorage;
    }

    public static CoreStructure.PlanStorage toProto(PlanStorage model) {
        CoreStructure.PlanStorage.Builder ps = CoreStructure.PlanStorage.newBuilder();
        ps.setPlanUid(model.getPlanUid().asPrimitive());
        ps.setDestinationGuid(model.getDestinationGuid().asPrimitive());
        // The version message is always attached, even when all three values are null; reading it
        // back through fromProto then gives 0 for each value instead of null, so a null
        // archiveVersion returns as 0L.
        CoreStructure.StorageVersion.Builder sv = CoreStructure.StorageVersion.newBuilder();
        if (model.getArchiveVersion() != null) {
            sv.setVersion(model.getArchiveVersion());
        }
        if (model.getLocationId() != null) {
            sv.setLocationId(model.getLocationId());
        }
        if (model.getLocationVersion() != null) {
            sv.setLocationVersion(model.getLocationVersion());
        }
        ps.setStorageVersion(sv);

        return ps.build();
    }

    public static PlanPeerNetwork fromProto(PlanAdministrationStructure.PlanPeerNetwork proto) {
        PlanUid planUid = PlanUid.of(proto.getPlanUid());
        // Peers pass through planPeersFromProto, so peers that are equal to each other collapse
        // into one.
        Set<PlanPeer> peers = planPeersFromProto(proto.getPeersList());

        Set<DestinationGuid> destinationGuids;
        List<Long> destinationsList = proto.getDestinationsList();
        // Destination guids go into a set, so a guid repeated in the list appears once.
        destinationGuids = new HashSet<>(destinationsList.size());
        for (Long d : destinationsList) {
            destinationGuids.add(DestinationGuid.of(d));
        }

        return new PlanPeerNetwork(planUid, peers, destinationGuids);
    }

    public static Set<PlanPeer> planPeersFromProto(Collection<PlanAdministrationStructure.PlanPeer> protos) {
        // The HashSet drops duplicates and does not keep the proto order.
        Set<PlanPeer> peers = new HashSet<>(protos.size());
        for (PlanAdministrationStructure.PlanPeer proto : protos) {
            peers.add(fromProto(proto));
        }
        return peers;
    }

    public static PlanPeer fromProto(PlanAdministrationStructure.PlanPeer proto) {
        ComputerGuid guid = ComputerGuid.of(proto.getGuid());

        // The public location fills secondaryLocation and the private one fills location; each of
        // these, like the key and guids below, is null when its field is absent.
        PeerLocation secondaryLocation;
        if (proto.hasPublicLocation()) {
            secondaryLocation = fromProto(proto.getPublicLocation(), guid.asPrimitive());
        } else {
            secondaryLocation = null;
        }

        PeerLocation location;
        if (proto.hasPrivateLocation()) {
            location = fromProto(proto.getPrivateLocation(), guid.asPrimitive());
        } else {
            location = null;
        }

        X509PublicKey transportKey;
        if (proto.hasTransportPublicKey()) {
            transportKey = publicKeyFromProto(proto.getTransportPublicKey());
        } else {
            transportKey = null;
        }

        ClusterGuid clusterGuid;
        if (proto.hasClusterGuid()) {
            clusterGuid = ClusterGuid.of(proto.getClusterGuid());
        } else {
            clusterGuid = null;
        }

        DestinationGuid destinationGuid;
        if (proto.hasDestinationGuid()) {
            destinationGuid = DestinationGuid.of(proto.getDestinationGuid());
        } else {
            destinationGuid = null;
        }

        // The proto enum is passed through as is, with no conversion.
        PlanAdministrationStructure.PeerType peerType = proto.getPeerType();

        return new PlanPeer(guid, clusterGuid, destinationGuid, secondaryLocation, location, transportKey, peerType);
    }

    /**
     * A location without an address gives null even if a port is set; both callers pass the owning
     * peer's computer guid.
     */
    public static PeerLocation fromProto(CoreStructure.Location proto, long guid) {
        return proto.hasAddress() ? new PeerLocation(guid, proto.getAddress(), proto.getPort()) : null;
    }

    /**
     * Zero bytes mean no key and give null; other bytes go to the V1 archive key factory, which
     * builds the key without metadata.
     */
    private static IArchiveKey dataKeyFromProto(ByteString protoDataKey) {
        byte[] bytes = protoDataKey.toByteArray();
        if (bytes.length == 0) {
            return null;
        } else {
            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
            return keyFactory.createWithoutMetadata(bytes);
        }
    }

    private static X509PublicKey publicKeyFromProto(ByteString protoDataKey) {
        byte[] bytes = protoDataKey.toByteArray();
        if (bytes.length == 0) {
            return null;
        } else {
            return new X509PublicKey(bytes);
        }
    }

    /**
     * Builds one PlanMembership per proto, in list order, copying the plan uid and the existence,
     * activity, user-membership and device-membership flags.
     */
    public static List<PlanMembership> fromProto(List<PlanAdministrationStructure.PlanMembership> protos) {
        List<PlanMembership> memberships = new ArrayList<>(protos.size());
        for (PlanAdministrationStructure.PlanMembership proto : protos) {
            PlanMembership.Builder builder = new PlanMembership.Builder()
                    .planUid(PlanUid.of(proto.getPlanUid()))
                    .exists(proto.getPlanExists())
                    .active(proto.getPlanIsActive())
                    .userIsMember(proto.getUserIsMember())
                    .deviceIsMember(proto.getDeviceIsMember());
            memberships.add(builder.build());
        }
        return memberships;
    }

    @VisibleForTesting
    /* default */static PlanAdministrationStructure.Plan toProto(Plan plan) {
        // Mirrors fromProto for plans: name, data key and source computer guid are written only
        // when non-null, so an absent value stays unset and reads back as absent; the key's raw
        // bytes are copied into a ByteString.
        PlanAdministrationStructure.Plan.Builder builder = PlanAdministrationStructure.Plan.newBuilder();
        builder.setPlanUid(plan.getPlanUid().asPrimitive());
        builder.setType(PlanAdministrationStructure.PlanType.valueOf(plan.getType().name()));
        builder.setCreatorUid(plan.getCreatorUid());
        if (plan.getName() != null) {
            builder.setName(plan.getName());
        }
        if (plan.getDataEncryptionKey() != null) {
            builder.setDataKey(ByteString.copyFrom(plan.getDataEncryptionKey().getRawKey()));
        }
        if (plan.getSourceComputerGuid() != null) {
            builder.setSourceComputerGuid(plan.getSourceComputerGuid());
        }
        builder.setArchiveHashStrategyVersion(plan.getArchiveHashStrategyVersion());
        return builder.build();
    }

}
