package com.renrilin.engine.v3;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.BackupClientV1Factory;
import com.renrilin.backup.BackupEntityContext;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.input.IShadowFileProvider;
import com.renrilin.service.IInternalRuntimeProvider;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the V1 or V3 IBackupClient impl for a source/target pair and wraps it in a {@link BackupClient}.
 *
 * The archive type is chosen as follows:
 *   * the archive type of the existing usage for this source and target, if any
 *   * otherwise the archive type shared by all other usages at this destination (or its node)
 *   * otherwise the destination's default archive type if it is a server
 *   * otherwise ARCHIVE_V1
 */
public class BackupClientV1OrV3Factory extends BackupClientV1Factory {

    /**
     * Both are required; the constructor rejects null so create never fails on a missing
     * dependency.
     */
    private final SocialNetworkModel socialNetwork;
    private final IInternalRuntimeProvider runtimeProvider;

    public BackupClientV1OrV3Factory(SocialNetworkModel nodeModel, IInternalRuntimeProvider runtimeProvider) {
        this.socialNetwork = Preconditions.checkNotNull(nodeModel);
        this.runtimeProvider = Preconditions.checkNotNull(runtimeProvider);
    }

    @Override
    public IBackupClient create(BackupEntityContext context, boolean isUsingForBackup, IShadowFileProvider shadowFileProvider) {
        IBackupClient backupClient;
        ArchiveType archiveType = getArchiveType(context);
        // Any type other than V1 or V3 throws, so a new archive type fails at creation until it
        // gets a case here.
        switch (archiveType) {
            case ARCHIVE_V1:
                backupClient = super.create(context, isUsingForBackup, shadowFileProvider);
                break;
            case ARCHIVE_V3:
                backupClient = new BackupClientV3(context, runtimeProvider, socialNetwork, isUsingForBackup);
                break;
            default:
                throw new RuntimeException("Unexpected archiveType=" + archiveType);
        }
        // Every client is wrapped so callers can tell V1 from V3 through the provider interfaces.
        return new BackupClient(backupClient);
    }

    private ArchiveType getArchiveType(BackupEntityContext context) {
        final long sourceGuid = context.getSource().getGuid();
        final long targetGuid = context.getTarget().getGuid();
        TargetComputerUsage currentUsage = socialNetwork.getTargetComputerUsage(sourceGuid, targetGuid);

        // An existing usage wins, so an archive already in use keeps its type.
        if (currentUsage != null) {
            return currentUsage.getArchiveType();
        }

        ArchiveType otherUsagesArchiveType = getArchiveTypeForOtherUsagesAtThisDestinationAndNode(context);
        if (otherUsagesArchiveType != null) {
            return otherUsagesArchiveType;
        }

        // The destination's computer record is dereferenced directly; it is expected to be in the
        // model.
        Computer destination = socialNetwork.getComputer(targetGuid);
        if (destination.isServer()) {
            // Servers just use the default type
            return destination.getDefaultArchiveType();
        } else {
            return ArchiveType.ARCHIVE_V1;
        }
    }

    /**
     * Get the archive type of the usages at this destination or at its node. If they are all of the same
     * archive type, that type is returned; otherwise null.
     */
    private ArchiveType getArchiveTypeForOtherUsagesAtThisDestinationAndNode(BackupEntityContext context) {
        final long destinationGuid = context.getTarget().getGuid();
        final Computer destination = socialNetwork.getComputer(destinationGuid);
        Map<ArchiveType, List<TargetComputerUsage>> groupings = socialNetwork.getTargetComputerUsages()
            .stream()
            .filter(tcu -> {
                if (tcu.getTargetGuid() == destinationGuid) {
                    // Usages targeting this destination directly
                    return true;
                } else if (tcu.getDestinationGuid() == null || destination.getNodeGuid() == null) {
                    // Without a destination guid on the usage or a node guid on the target, the
                    // node match can't be made. Checking for null first also keeps the comparisons
                    // below from unboxing null.
                    return false;
                } else {
                    // Usages recorded against the destination's node: the usage's destination is this target
                    // and its target is the node
                    return tcu.getDestinationGuid() == destinationGuid && tcu.getTargetGuid() == destination.getNodeGuid();
                }
            }).collect(Collectors.groupingBy(TargetComputerUsage::getArchiveType));

        // For example, two V3 usages and one V1 usage give two groups, so null is returned and the
        // choice falls back to the server default or V1.
        if (groupings.size() == 1) {
            // All usages for this node/destination are of the same type
            return groupings.keySet().iterator().next();
        } else {
            // No usages, or usages of mixed types
            return null;
        }
    }
}
