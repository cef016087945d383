/*
 * Builds connect and usage-stats messages in the format that matches a backup client's archive
 * version. The V1 format is chosen only when the entity is an IBackupClientV1Provider that returns
 * a non-null V1 client. Anything else, including an entity that does not implement that interface,
 * gets a message built by BackupClientV3MessageFactory and wrapped by ProtoFactory.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.peer.message.SourceBackupConnectedMessage2;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupClientV1Provider;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ProtoFactory;

public class BackupClientV1OrV3MessageFactory {
    private static final Logger log = LoggerFactory.getLogger(BackupClientV1OrV3MessageFactory.class);

    public static IMessage buildBackupClientConnectMessage(IBackupClient backupClient, long destinationGuid) {
        // Only the source id is read from the client; the destination comes from the caller.
        final long sourceGuid = backupClient.getSourceId();
        if (backupClient instanceof IBackupClientV1Provider && ((IBackupClientV1Provider) backupClient).getBackupClientV1() != null) {
            return new SourceBackupConnectedMessage2(sourceGuid, destinationGuid);
        } else {
            return ProtoFactory.wrapMessage(BackupClientV3MessageFactory.buildBackupClientV3ConnectMessage(ComputerGuid.of(sourceGuid), DestinationGuid.of(destinationGuid)));
        }
    }

    public static IMessage buildBackupClientUsageStatsMessage(IBackupEntity backupEntity, BackupUsageStats usageStats, SocialNetworkModel socialNetwork) {
        if (backupEntity instanceof IBackupClientV1Provider && ((IBackupClientV1Provider) backupEntity).getBackupClientV1() != null) {
            // The V1 path sends the stats object unchanged and needs no usage lookup.
            return new BackupUsageStatsMessage(usageStats);
        } else {
            ComputerGuid sourceGuid = ComputerGuid.of(usageStats.getSourceGuid());
            DestinationGuid destinationGuid = DestinationGuid.of(usageStats.getTargetGuid());
            // A V3 stats message is built only when a usage record exists for this source and
            // target pair. Otherwise a warning is logged and null is returned, so callers must
            // handle a null message.
            TargetComputerUsage tcu = socialNetwork.getTargetComputerUsage(usageStats.getSourceGuid(), usageStats.getTargetGuid());
            if (tcu != null) {
                return ProtoFactory.wrapMessage(BackupClientV3MessageFactory.buildBackupClientV3UsageStatsMessage(sourceGuid, destinationGuid, usageStats));
            } else {
                log.warn("Usage missing when building usage stats message! usageStats={}", usageStats);
                return null;
            }
        }
    }
}
