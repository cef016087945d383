/*
 * Routes incoming V3 backup-protocol callbacks from a remote server to the backup clients held by
 * a BackupController. Most handlers look up a client by destination guid, or by source and
 * destination for the ready and not-ready pair. If none is found they log a warning and drop the
 * message; otherwise they call the client directly or send it a query event. Search-job results
 * are turned from protobuf file stats into a FileVersionSet, tagging each entry with the backup
 * set id found by matching plan uids. The controller is the only state the handler keeps.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsagePlan;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.ui.http.messageHandler.BackupSetsRestHandler;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.search.CreateSearchArchiveJobEvent;
import com.renrilin.backup.event.query.search.GetSearchArchiveJobEvent;
import com.renrilin.backup.jobmanager.JobId;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageSession;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.protos.shared.v3.ArchiveSearchStructure;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

/**
 * Stateless beyond the controller reference, so every callback depends only on its arguments and
 * on what the controller currently holds.
 */
public class BackupClientV3MessageHandler implements IBackupClientV3MessageHandler {
    private static final Logger log = LoggerFactory.getLogger(BackupClientV3MessageHandler.class);

    /**
     * Source of client lookups, guid resolution, the app model and the event dispatch used by the
     * search handlers.
     */
    private final BackupController controller;

    public BackupClientV3MessageHandler(BackupController controller) {
        // A null controller fails here at construction rather than later inside a callback.
        Preconditions.checkNotNull(controller);
        this.controller = controller;
    }

    @Override
    public void onBackupClientV3ConnectResponse(long remoteGuid, long sourceGuid, long targetGuid) {
        // Authorization is passed straight to the controller with all three guids; no client
        // lookup happens here.
        controller.authorizeClient(remoteGuid, sourceGuid, targetGuid);
    }

    @Override
    public void onBackupServerV3Ready(long machineGuid, long sourceGuid, long hintedDestinationGuid,
            BackupNotReadyCode backupNotReadyCode) {
        // The hinted destination is used unchanged when it equals the machine guid; only a
        // mismatch triggers resolution.
        long destinationGuid = hintedDestinationGuid;
        if (machineGuid != destinationGuid) {
            // The computer record for the reporting machine is fetched from the social model and
            // handed to getActualTargetGuid together with the hint, which returns the guid used
            // for the client lookup.
            Computer destinationComputer = controller.getApp().getModel().getSocial().getComputer(machineGuid);
            long resolvedDestinationGuid = BackupController.getActualTargetGuid(machineGuid, hintedDestinationGuid, destinationComputer);
            destinationGuid = resolvedDestinationGuid;
        }

        // Clients are keyed by the source and destination pair here, unlike the restore and query
        // handlers below, which look up by target guid alone.
        IBackupClient backupClient = controller.getBackupClient(sourceGuid, destinationGuid);
        if (backupClient != null) {
            // The not-ready code is forwarded even on a ready message, so the client receives
            // whatever code the server sent.
            backupClient.backupReady(backupNotReadyCode);
        } else {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, destinationGuid);
        }
    }

    @Override
    public void onBackupServerV3NotReady(long machineGuid, long sourceGuid, long hintedDestinationGuid,
            BackupNotReadyCode backupNotReadyCode) {
        long destinationGuid = hintedDestinationGuid;
        // Same resolution as the ready handler: with machineGuid 5 and hint 5 the hint is kept,
        // while with machineGuid 5 and hint 9 the resolved guid replaces it.
        if (machineGuid != hintedDestinationGuid) {
            Computer destinationComputer = controller.getApp().getModel().getSocial().getComputer(machineGuid);
            long resolvedDestinationGuid = BackupController.getActualTargetGuid(machineGuid, hintedDestinationGuid, destinationComputer);
            destinationGuid = resolvedDestinationGuid;
        }

        IBackupClient backupClient = controller.getBackupClient(sourceGuid, destinationGuid);
        if (backupClient != null) {
            // Mirrors the ready path, except that the client is told the backup is not ready.
            backupClient.backupNotReady(backupNotReadyCode);
        } else {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, destinationGuid);
        }
    }

    @Override
    public void onGetPlanFileChildrenResponse(long sourceGuid, long targetGuid, BackupQueryData backupQueryData,
            SecureFileVersionSet fileVersions) {
        // Only targetGuid selects the client; sourceGuid appears only in the warning.
        IBackupClient backupClient = controller.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, targetGuid);
            return;
        }
        // A null last-file id marks the final batch of children.
        FileId lastMatchId = backupQueryData.getBatchLastFileId();
        // For example, a batch ending at some file id gives complete = false and the event carries
        // that id; a batch with no id gives complete = true and no next id.
        boolean complete = lastMatchId == null;
        ChildrenFileVersionsEvent response = new ChildrenFileVersionsEvent(backupClient, backupQueryData, fileVersions,
                complete);
        // The next-batch id is set only when more results follow, so a complete event never
        // carries one.
        if (lastMatchId != null)
            response.setNextBatchFileId(lastMatchId);
        backupClient.sendEvent(response);
    }

    @Override
    public void onGetPlanFileVersionsResponse(long sourceGuid, long targetGuid, BackupQueryData backupQueryData,
            VersionSet fileVersions) {
        IBackupClient backupClient = controller.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, targetGuid);
            return;
        }
        // The whole version set is wrapped in one event, with no batching or completeness flag.
        backupClient.sendEvent(new AllVersionsEvent(backupClient, backupQueryData, fileVersions));
    }

    @Override
    public void onFileTreeMetadataResponse(long sourceGuid, long targetGuid, BackupQueryData backupQueryData,
            FileContents fileContents) {
        IBackupClient backupClient = controller.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, targetGuid);
            return;
        }
        // File contents are delivered to the client as an event rather than through a direct call.
        backupClient.sendEvent(new FileContentsEvent(backupClient, backupQueryData, fileContents));
    }

    @Override
    public void onBackupServerV3RestoreStarted(long sourceGuid, long targetGuid, long restoreJobId) {
        IBackupClient backupClient = controller.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, targetGuid);
            return;
        }
        // The restore job id is not passed on; the client is told only that a restore started.
        backupClient.restoreStarted();
    }

    @Override
    public void onBackupServerV3RestoreStopped(long sourceGuid, long targetGuid, long restoreJobId, boolean completed,
            boolean error, long sessionTimestamp) {
        IBackupClient backupClient = controller.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, targetGuid);
            return;
        }
        // completed, error and the session timestamp go to the client as received.
        backupClient.restoreStopped(completed, error, sessionTimestamp);
    }

    @Override
    public void onBackupServerV3RestoreNotReady(long sourceGuid, long targetGuid, long restoreJobId) {
        IBackupClient backupClient = controller.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, targetGuid);
            return;
        }
        backupClient.restoreNotReady();
    }

    @Override
    public void onBackupServerV3FileRestoreStarted(IMessageSession serverSession, long sourceGuid, long targetGuid,
            long restoreJobId, SecureFileVersion secureFileVersion, short ruleId, int numBlocks,
            RestoreMetadata restoreMetadata) {
        IBackupClient backupClient = controller.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, targetGuid);
            return;
        }
        // The server session and job id stay here; the client gets the file version, rule id,
        // block count and metadata.
        backupClient.fileRestoreStarted(secureFileVersion, ruleId, numBlocks, restoreMetadata);
    }

    @Override
    public void onBackupServerV3FileRestoreFailed(long sourceGuid, long targetGuid, long restoreJobId,
            SecureFileVersion secureFileVersion) {
        IBackupClient backupClient = controller.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, targetGuid);
            return;
        }
        // Failure is reported per file version, not for the whole restore job.
        backupClient.fileRestoreFailed(secureFileVersion);
    }

    @Override
    public void onBackupServerV3FileRestoreBackupData(IMessageSession serverSession, long sourceGuid, long targetGuid,
            long restoreJobId, BackupData backupData) {
        IBackupClient backupClient = controller.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid{}", sourceGuid, targetGuid);
            return;
        }
        // Each block of restore data is handed to the client as it arrives, in message order.
        backupClient.restoreBackupData(backupData);
    }

    @Override
    public void onBackupServerV3ArchiveSizeUpdate(long targetGuid, long usedBytes) {
        // Looks up the concrete V3 client, since usage-stat updates are called on that type, not
        // on IBackupClient.
        BackupClientV3 backupClient = controller.getBackupClientV3(targetGuid);
        if (backupClient == null) {
            log.warn("backupClient not found! targetGuid={}", targetGuid);
            return;
        }
        backupClient.updateAndSendBackupUsageStats(usedBytes);
    }

    @Override
    public void onCreateSearchArchiveJob(MessageRequestGuid messageRequestGuid, ComputerGuid sourceGuid,
            DestinationGuid destinationGuid, JobId searchId, ArchiveSearchStructure.ArchiveSearchJobErrors errors) {
        // Search responses look up the client by destination only and dispatch events through the
        // controller, not through the client.
        BackupClientV3 backupClient = controller.getBackupClientV3(destinationGuid.asPrimitive());
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid={}", sourceGuid, destinationGuid);
            return;
        }
        BackupQueryData backupQueryData = BackupQueryData.builder(sourceGuid.asPrimitive(),
                destinationGuid.asPrimitive(), null).build();
        CreateSearchArchiveJobEvent event = new CreateSearchArchiveJobEvent(backupClient, backupQueryData,
                messageRequestGuid,
                searchId, errors);
        // The search id and errors travel inside the event; no client method is called directly.
        controller.sendEvent(event);
    }

    @Override
    public void onGetSearchArchiveJob(MessageRequestGuid messageRequestGuid, ComputerGuid sourceGuid,
            DestinationGuid destinationGuid, JobId searchId,
            List<ArchiveSearchStructure.SearchArchiveJobFileStats> filesStats,
            ArchiveSearchStructure.SearchArchiveJobStatus status,
            ArchiveSearchStructure.ArchiveSearchJobErrors error) {
        // An unknown destination drops the whole result set after a warning, before any plans are
        // loaded.
        BackupClientV3 backupClient = controller.getBackupClientV3(destinationGuid.asPrimitive());
        if (backupClient == null) {
            log.warn("backupClient not found! sourceGuid={}, targetGuid={}", sourceGuid, destinationGuid);
            return;
        }

        // Plans are used to map each result's plan uid to a backup set id
        List<TargetComputerUsagePlan> allPlans = controller.getApp().getRuntime()
                .run(new BackupSetsRestHandler.GetVisibleBackupSetConfigsForSourceAndDestinationCmd(
                        controller.getApp(),
                        sourceGuid, destinationGuid));

        FileVersionSet versionSet = new FileVersionSet();
        for (ArchiveSearchStructure.SearchArchiveJobFileStats stat : filesStats) {
            // Stays empty when a stat has no plan uid or no visible plan matches it; the entry
            // then falls back to BackupSetId.DEFAULT_ID below.
            Optional<BackupSetId> backupSetId = Optional.empty();
            if (stat.hasPlanUid()) {
                Optional<TargetComputerUsagePlan> plan =
                        allPlans.stream().filter(a -> a.getPlanUid().asPrimitive() == stat.getPlanUid()).findAny();
                if (plan.isPresent()) {
                    backupSetId = plan.get().getBackupSetId();
                }
            }

            LegacyStructure.Version version = stat.getVersion();
            // The source checksum bytes become an MD5Value for the manifest Version.
            MD5Value checksum = MD5Value.newMD5Value(version.getSourceChecksum().toByteArray());
            // The file type byte is the first byte of the protobuf field and is reused for both
            // the Version and the BackupFile.
            byte type = version.getFileType().byteAt(0);

            // The manifest version is built from the timestamp, last-modified time, length,
            // checksum and type of the search hit.
            Version v = new Version(version.getTimeStamp(), version.getSourceLastModified(),
                    version.getSourceLength(),
                    checksum,
                    type);

            // The file id is built from the stat id bytes treated as an MD5 value, and the parent
            // is left null.
            BackupFile backupFile = new BackupFile(new FileId(MD5Value.newMD5Value(stat.getId().toByteArray())),
                    null /* parent*/, type, stat.getPath());

            // Every stat yields exactly one entry, so the set has one version per stat in
            // filesStats.
            BackupSetFileVersion backupVersion = new BackupSetFileVersion(
                    backupSetId.orElse(BackupSetId.DEFAULT_ID),
                    backupFile, v);
            versionSet.add(backupVersion);

        }
        // Built after the loop, in the same way as in the create handler, with only the source and
        // destination guids.
        BackupQueryData backupQueryData = BackupQueryData.builder(sourceGuid.asPrimitive(),
                destinationGuid.asPrimitive(), null).build();
        GetSearchArchiveJobEvent event = new GetSearchArchiveJobEvent(backupClient, backupQueryData, messageRequestGuid,
                versionSet,
                status,
                error);
        // Status and error go out with the converted set even when filesStats is empty.
        controller.sendEvent(event);
    }

    /**
     * Cancel responses are accepted and ignored: no lookup, event or log.
     */
    @Override
    public void onCancelSearchArchiveJob(MessageRequestGuid messageRequestGuid, ComputerGuid sourceGuid,
            DestinationGuid destinationGuid, JobId searchId, boolean didCancel,
            ArchiveSearchStructure.ArchiveSearchJobErrors error) {
    }


}
