package com.renrilin.engine.v3;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides utility methods for retrieving {@link TargetComputerUsage}s regarding V3 for various kinds of search criteria.
 */
class V3ToV1NetworkUtil {

    /**
     * Retrieves a V3 TargetComputerUsage matching the given plan and destination
     * @param deviceGuid The deviceGuid of the query
     * @param socialNetwork The socialNetworkModel
     * @param planUid The PlanUid to look for
     * @param destGuid The DestinationGuid
     * @return Optional of TargetComputerUsage or empty
     */
    static Optional<TargetComputerUsage> getV3Usage(ComputerGuid deviceGuid, final SocialNetworkModel socialNetwork, PlanUid planUid, DestinationGuid destGuid) {
        // All four arguments must be non-null. A null one throws NullPointerException with the
        // given message.
        Objects.requireNonNull(deviceGuid, "DeviceGuid is required");
        Objects.requireNonNull(socialNetwork, "SocialNetwork is required");
        Objects.requireNonNull(planUid, "PlanUid is required");
        Objects.requireNonNull(destGuid, "DestGuid is required");

        final Optional<Set<TargetComputerUsage>> optV3Usages = getV3Usages(deviceGuid, socialNetwork);
        if (optV3Usages.isPresent()) {
            return optV3Usages
                .get()
                .stream()
                .filter(tcu -> {
                        if (tcu == null) {
                            return false;
                        }
                        // A destination matches by either its destination GUID or its target GUID.
                        // If several usages match, findFirst on a set picks one in no defined
                        // order.
                        return tcu.getPlanUids().contains(planUid) &&
                            (tcu.getDestinationGuid() == destGuid.asPrimitive() ||
                                 tcu.getTargetGuid() == destGuid.asPrimitive());
                    }
                )
                .findFirst();
        }

        // Also empty when the device has no V3 usages at all.
        return Optional.empty();
    }

    /**
     * Retrieves all V3 TargetComputerUsages of the given device.
     */
    static Optional<Set<TargetComputerUsage>> getV3Usages(ComputerGuid deviceGuid, final SocialNetworkModel socialNetwork) {
        // Returns an empty Optional, never an empty set, when nothing matches.
        return getUsages(deviceGuid, socialNetwork, ArchiveType.ARCHIVE_V3);
    }

    /**
     * Retrieves the TargetComputerUsages of the given device with the given archive type, or empty if there are none.
     */
    static Optional<Set<TargetComputerUsage>> getUsages(ComputerGuid deviceGuid, final SocialNetworkModel socialNetwork, ArchiveType archiveType) {
        Objects.requireNonNull(deviceGuid, "DeviceGuid is required");
        Objects.requireNonNull(socialNetwork, "SocialNetwork is required");

        // A usage is kept only if this device is its source and its archive type matches exactly.
        // Null entries in the model are skipped.
        final Set<TargetComputerUsage> targetComputerUsages = socialNetwork.getTargetComputerUsages()
                                                                           .stream()
                                                                           .filter(tcu -> {
                                                                                       if (tcu == null) {
                                                                                           return false;
                                                                                       }
                                                                                       return tcu.getSourceGuid() == deviceGuid.asPrimitive() && tcu.getArchiveType() == archiveType;
                                                                                   }
                                                                           ).collect(Collectors.toSet());
        // No matches gives an empty Optional rather than an empty set, so callers must handle
        // absence.
        if (targetComputerUsages == null || targetComputerUsages.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(targetComputerUsages);
    }
}
