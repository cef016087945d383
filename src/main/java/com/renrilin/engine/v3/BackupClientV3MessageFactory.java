/*
 * Static builders that turn the engine's typed identifiers, usage stats and restore jobs into
 * protobuf messages for backup events, restores, file-tree browsing, archive maintenance and
 * archive search. Each public method creates a fresh builder, copies its arguments into fields and
 * returns the built message, so no state is shared between calls and they can run in any order or
 * concurrently. Keys go in through asPrimitive, and byte arrays are copied into ByteString.
 * Optional or null inputs decide whether a field is set at all. Plan/file pairs pass through one
 * private converter, so the children and versions requests encode them alike.
 */
package com.renrilin.engine.v3;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.AbstractGuid;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.shared.RestoreMessages.FileTreeMetadataRequest;
import com.renrilin.protos.shared.RestoreStructure.FileTreeMetadataQuery;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.GetPlanFileChildrenRequest;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.GetPlanFileVersionsRequest;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure.PlanFilePair;
import com.renrilin.protos.shared.v3.ArchiveSearchMessages.CancelSearchArchiveJobRequestMessage;
import com.renrilin.protos.shared.v3.ArchiveSearchMessages.CreateSearchArchiveJobRequestMessage;
import com.renrilin.protos.shared.v3.ArchiveSearchMessages.GetSearchArchiveJobRequestMessage;
import com.renrilin.protos.shared.v3.BackupConnectMessages.BackupClientV3ConnectMessage;
import com.renrilin.protos.shared.v3.BackupMessages.BackupClientV3DataKeyChangedMessage;
import com.renrilin.protos.shared.v3.BackupMessages.BackupClientV3StartedMessage;
import com.renrilin.protos.shared.v3.BackupMessages.BackupClientV3StoppedMessage;
import com.renrilin.protos.shared.v3.BackupMessages.BackupClientV3UsageStatsMessage;
import com.renrilin.protos.shared.v3.BackupStructure;
import com.renrilin.protos.shared.v3.RestoreMessages.BackupClientStopRestoreByRestoreJobMessage;
import com.renrilin.protos.shared.v3.RestoreMessages.BackupClientV3StartRestoreMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.StartArchiveMaintenanceMessage;
import com.renrilin.utils.Pair;
import com.google.protobuf.ByteString;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Has only static methods and no fields, so nothing needs to be created or set up before calling a
 * builder.
 */
public class BackupClientV3MessageFactory {
    /**
     * Carries only the source computer GUID and the destination GUID, with no plan UID, so it
     * names the pairing rather than any one backup plan.
     */
    public static BackupClientV3ConnectMessage buildBackupClientV3ConnectMessage(ComputerGuid sourceGuid, DestinationGuid targetGuid) {
        BackupClientV3ConnectMessage.Builder builder = BackupClientV3ConnectMessage.newBuilder();
        // Every identifier field in this class is filled through asPrimitive, so the wire form of
        // a key is whatever that method yields.
        builder.setSourceGuid(sourceGuid.asPrimitive());
        builder.setTargetGuid(targetGuid.asPrimitive());
        return builder.build();
    }

    /**
     * Reports a data key change by checksum only: unlike the search request further down, this
     * message never holds the key bytes themselves.
     */
    public static BackupClientV3DataKeyChangedMessage buildBackupClientV3DataKeyChangedMessage(IDigestValue dataKeyChecksum,
                                                                                               ComputerGuid sourceGuid,
                                                                                               DestinationGuid targetGuid,
                                                                                               PlanUid planUid) {
        BackupClientV3DataKeyChangedMessage.Builder builder = BackupClientV3DataKeyChangedMessage.newBuilder();
        // copyFrom copies the checksum bytes into an immutable ByteString, so later changes to the
        // digest's array do not alter the built message.
        builder.setDataKeyChecksum(ByteString.copyFrom(dataKeyChecksum.getBytes()));
        builder.setSourceGuid(sourceGuid.asPrimitive());
        builder.setTargetGuid(targetGuid.asPrimitive());
        builder.setPlanUid(planUid.asPrimitive());
        return builder.build();
    }

    /**
     * Same source, target and plan triple as the data-key and stopped messages, with no further
     * fields.
     */
    public static BackupClientV3StartedMessage buildBackupClientV3StartedMessage(ComputerGuid sourceGuid,
                                                                                 DestinationGuid targetGuid,
                                                                                 PlanUid planUid) {
        BackupClientV3StartedMessage.Builder builder = BackupClientV3StartedMessage.newBuilder();
        builder.setSourceGuid(sourceGuid.asPrimitive());
        builder.setTargetGuid(targetGuid.asPrimitive());
        builder.setPlanUid(planUid.asPrimitive());
        return builder.build();
    }

    public static BackupClientV3StoppedMessage buildBackupClientV3StoppedMessage(ComputerGuid sourceGuid,
                                                                                 DestinationGuid targetGuid,
                                                                                 PlanUid planUid,
                                                                                 BackupStopCode backupStopCode,
                                                                                 long lastBackupTimestamp,
                                                                                 long lastCompletedBackupTimestamp) {
        BackupClientV3StoppedMessage.Builder builder = BackupClientV3StoppedMessage.newBuilder();
        builder.setSourceGuid(sourceGuid.asPrimitive());
        builder.setTargetGuid(targetGuid.asPrimitive());
        builder.setPlanUid(planUid.asPrimitive());
        // Maps the engine enum to the proto enum by constant name, so both enums must declare
        // matching names. A name missing on the proto side makes valueOf throw
        // IllegalArgumentException, and a null stop code throws NullPointerException at name().
        builder.setBackupStopCode(BackupStructure.BackupStopCode.valueOf(backupStopCode.name()));
        // Both timestamps pass through unchanged as longs. No unit conversion is done, and nothing
        // checks how the two relate to each other.
        builder.setLastBackupTimestamp(lastBackupTimestamp);
        builder.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
        return builder.build();
    }

    /**
     * Unpacks the stats object into the explicit-argument overload below, so both entry points
     * build the message the same way. The getter order must match that overload's parameters:
     * several neighbours share a type, such as the two doubles and the trailing longs, and a swap
     * would still compile.
     */
    public static BackupClientV3UsageStatsMessage buildBackupClientV3UsageStatsMessage(ComputerGuid sourceGuid, DestinationGuid targetGuid, BackupUsageStats stats) {
        return buildBackupClientV3UsageStatsMessage(sourceGuid,
                                                    targetGuid,
                                                    stats.getNumFilesScanned(),
                                                    stats.getNumBytesScanned(),
                                                    stats.getArchiveBytes(),
                                                    stats.getNumRemainingFilesToBackup(),
                                                    stats.getNumRemainingSourceBytes(),
                                                    stats.getSessionSendRate(),
                                                    stats.getSessionCompletedRate(),
                                                    stats.getLastBackupTimestamp(),
                                                    stats.getLastCompletedBackupTimestamp(),
                                                    stats.isScanning());
    }

    public static BackupClientV3UsageStatsMessage buildBackupClientV3UsageStatsMessage(ComputerGuid sourceGuid,
                                                                                       DestinationGuid targetGuid,
                                                                                       int numFilesScanned,
                                                                                       long numBytesScanned,
                                                                                       long remoteArchiveSize,
                                                                                       int numRemainingFilesToBackup,
                                                                                       long numRemainingSourceBytes,
                                                                                       double sendRateInBytesPerSecond,
                                                                                       double completedRateInBytesPerSecond,
                                                                                       long lastBackupTimestamp,
                                                                                       long lastCompletedBackupTimestamp,
                                                                                       boolean isScanning) {
        // Several names change on the way into the proto. remoteArchiveSize becomes archiveBytes,
        // and numRemainingFilesToBackup becomes numRemainingFiles. The two rates become
        // sendRateAvg and completedRateAvg, and the two timestamps become lastBackupActivity and
        // lastBackupCompleted.
        BackupStructure.BackupUsageStats statsProto = BackupStructure.BackupUsageStats.newBuilder()
                                                      .setNumFilesScanned(numFilesScanned)
                                                      .setNumBytesScanned(numBytesScanned)
                                                      .setNumRemainingFiles(numRemainingFilesToBackup)
                                                      .setNumRemainingSourceBytes(numRemainingSourceBytes)
                                                      .setArchiveBytes(remoteArchiveSize)
                                                      .setSendRateAvg(sendRateInBytesPerSecond)
                                                      .setCompletedRateAvg(completedRateInBytesPerSecond)
                                                      .setLastBackupActivity(lastBackupTimestamp)
                                                      .setLastBackupCompleted(lastCompletedBackupTimestamp)
                                                      .setScanning(isScanning)
                                                      .build();
        // Wraps the stats in an envelope with source and target only; unlike the started and
        // stopped messages, no plan UID is set here.
        BackupClientV3UsageStatsMessage.Builder builder = BackupClientV3UsageStatsMessage.newBuilder()
                                                                                         .setSourceGuid(sourceGuid.asPrimitive())
                                                                                         .setTargetGuid(targetGuid.asPrimitive())
                                                                                         .setStats(statsProto);
        return builder.build();
    }

    /**
     * Builds one page of a children listing for several plan/file roots at once. timestamp and
     * includeDeleted are copied straight through, and batchLastPlanFilePair with batchSize
     * describe where the page starts and how many entries it may hold.
     */
    public static GetPlanFileChildrenRequest buildGetPlanFileChildrenRequest(Set<Pair<PlanUid, FileId>> planFilePairs,
                                                                              long timestamp,
                                                                              boolean includeDeleted,
                                                                              Optional<Pair<PlanUid, FileId>> batchLastPlanFilePair,
                                                                              int batchSize) {
        GetPlanFileChildrenRequest.Builder requestBuilder = GetPlanFileChildrenRequest.newBuilder();
        requestBuilder.setTimestamp(timestamp);
        requestBuilder.setIncludeDeleted(includeDeleted);
        // An empty Optional leaves batchFileId unset. When present, the pair is stored as the
        // bytes of a whole serialized PlanFilePair, not as the raw FileId bytes, so whoever reads
        // the field must parse it as a PlanFilePair.
        if (batchLastPlanFilePair.isPresent()) {
            requestBuilder.setBatchFileId(buildPlanFilePair(batchLastPlanFilePair.get()).toByteString());
        }
        // batchSize is always set, even when no batch position is given, and is passed on without
        // any range check.
        requestBuilder.setBatchSize(batchSize);
        // The roots are converted through the set helper, so the order of file IDs in the request
        // follows the collected set's iteration order, not the caller's order.
        requestBuilder.addAllFileIds(buildPlanFilePairs(planFilePairs));

        return requestBuilder.build();
    }

    /**
     * Requests versions of a single file: exactly one plan/file pair is added. batchVersion and
     * batchSize mark the paging position and page length.
     */
    public static GetPlanFileVersionsRequest buildGetPlanFileVersionsRequest(PlanUid planUid,
                                                                      FileId fileId,
                                                                      byte[] batchVersion,
                                                                      int batchSize) {
        GetPlanFileVersionsRequest.Builder requestBuilder = GetPlanFileVersionsRequest.newBuilder();
        // A null batchVersion leaves the field unset. Otherwise the array is copied, so the caller
        // may reuse or change it after this returns.
        if (batchVersion != null) {
            requestBuilder.setBatchVersion(ByteString.copyFrom(batchVersion));
        }
        requestBuilder.setBatchSize(batchSize);
        requestBuilder.addPlanFiles(buildPlanFilePair(planUid, fileId));
        return requestBuilder.build();
    }


    /**
     * Collectors.toSet collapses equal elements. Protobuf messages compare by field values, so two
     * input pairs with the same plan UID and file ID bytes yield a single entry in the request.
     */
    private static Set<PlanFilePair> buildPlanFilePairs(Set<Pair<PlanUid, FileId>> planFilePairs) {
        return planFilePairs.stream()
                            .map(pair -> buildPlanFilePair(pair))
                            .collect(Collectors.toSet());
    }

    /**
     * Splits the pair so that the set path and the single-file versions path share the one field
     * encoding below.
     */
    private static PlanFilePair buildPlanFilePair(Pair<PlanUid, FileId> planFilePair) {
        return buildPlanFilePair(planFilePair.getOne(), planFilePair.getTwo());
    }

    /**
     * The only place PlanFilePair messages are built, so every request in this class encodes a
     * plan/file pair identically.
     */
    private static PlanFilePair buildPlanFilePair(PlanUid planUid, FileId fileId) {
        PlanFilePair.Builder requestBuilder = PlanFilePair.newBuilder();
        requestBuilder.setPlanUid(planUid.asPrimitive());
        // The FileId's backing array is copied, so the message does not share storage with the
        // FileId and later writes to that array leave it unchanged.
        requestBuilder.setFileId(ByteString.copyFrom(fileId.array()));
        return requestBuilder.build();
    }

    /**
     * Puts the query fields into a nested FileTreeMetadataQuery rather than onto the request
     * itself. The nested builder is built and then set on the outer builder, so no later change to
     * the nested builder would reach this request.
     */
    public static FileTreeMetadataRequest buildFileTreeMetadataRequest(PlanUid planUid,
                                                                       FileId fileId,
                                                                       long timestamp,
                                                                       boolean includeDeleted) {
        FileTreeMetadataRequest.Builder tree = FileTreeMetadataRequest.newBuilder();
        FileTreeMetadataQuery.Builder fileTreeQueryData = FileTreeMetadataQuery.newBuilder();
        fileTreeQueryData.setPlanUid(planUid.asPrimitive());
        // Encodes the file ID exactly as buildPlanFilePair does, by copying the backing array.
        fileTreeQueryData.setFileId(ByteString.copyFrom(fileId.array()));
        fileTreeQueryData.setTimeStamp(timestamp);
        fileTreeQueryData.setIncludeDeleted(includeDeleted);
        tree.setFileTreeQueryData(fileTreeQueryData.build());
        return tree.build();
    }

    public static BackupClientV3StartRestoreMessage buildBackupClientV3StartRestoreMessage(ComputerGuid sourceGuid,
                                                                                           DestinationGuid targetGuid,
                                                                                           SecureRestoreJob secureRestoreJob) {
        BackupClientV3StartRestoreMessage.Builder builder = BackupClientV3StartRestoreMessage.newBuilder();
        builder.setSourceGuid(sourceGuid.asPrimitive());
        builder.setTargetGuid(targetGuid.asPrimitive());
        // The restore job goes through BackupV3ProtoAdapter.toProto, as in the stop message below,
        // so start and stop describe the same job in the same form.
        builder.setSecureRestoreJob(BackupV3ProtoAdapter.toProto(secureRestoreJob));
        return builder.build();
    }

    /**
     * Identifies the restore purely by the converted job, with no source or target GUIDs, unlike
     * the start message.
     */
    public static BackupClientStopRestoreByRestoreJobMessage buildBackupClientStopRestoreByRestoreJobMessage(SecureRestoreJob job) {
        BackupClientStopRestoreByRestoreJobMessage.Builder builder = BackupClientStopRestoreByRestoreJobMessage.newBuilder();
        builder.setSecureRestoreJob(BackupV3ProtoAdapter.toProto(job));
        return builder.build();
    }

    /**
     * Carries only the plan UID and the required flag, with no source or destination identifiers.
     */
    public static StartArchiveMaintenanceMessage buildStartArchiveMaintenanceMessage(PlanUid planUid, boolean required) {
        StartArchiveMaintenanceMessage.Builder builder = StartArchiveMaintenanceMessage.newBuilder();
        builder.setPlanUid(planUid.asPrimitive());
        builder.setRequired(required);
        return builder.build();
    }

    /**
     * Every field except backupSetId is set unconditionally, so regex must not be null, since
     * protobuf string setters throw NullPointerException on null. maxResults and timestamp are
     * sent as given, with no range check.
     */
    public static CreateSearchArchiveJobRequestMessage buildCreateSearchArchiveJobRequestMessage(ComputerGuid source,
                                                                                                  DestinationGuid target,
                                                                                                  String regex,
                                                                                                  boolean showDeleted,
                                                                                                  long timestamp,
                                                                                                  int maxResults,
                                                                                                  boolean fileNameOnly,
                                                                                                  boolean formatRegex,
                                                                                                  Optional<BackupSetId> backupSetId,
                                                                                                  BackupCiphers ciphers) {
        // The ciphers' raw data key bytes are copied into the request itself, so the built message
        // holds key material, not only an identifier or checksum.
        CreateSearchArchiveJobRequestMessage.Builder builder = CreateSearchArchiveJobRequestMessage.newBuilder()
                                                                                                     .setSource(source.asPrimitive())
                                                                                                     .setTarget(target.asPrimitive())
                                                                                                     .setRegex(regex)
                                                                                                     .setShowDeleted(showDeleted)
                                                                                                     .setTimestamp(timestamp)
                                                                                                     .setMaxResults(maxResults)
                                                                                                     .setFileNameOnly(fileNameOnly)
                                                                                                     .setFormatRegex(formatRegex)
                                                                                                     .setDataKey(ByteString.copyFrom(ciphers.getDataKey().getRawKey()));
        // backupSetId is optional. When it is empty, no backup set ID is added. When it is
        // present, it is converted through asPrimitive like the other keys.
        backupSetId.map(AbstractGuid::asPrimitive)
                   .ifPresent(builder::setBackupSetId);
        return builder.build();
    }

    /**
     * Polls one search job, addressed by the source and target plus the integer job ID.
     */
    public static GetSearchArchiveJobRequestMessage buildGetSearchArchiveJobRequestMessage(ComputerGuid source,
                                                                                            DestinationGuid target,
                                                                                            int jobId,
                                                                                            Optional<Boolean> getAllresults) {
        GetSearchArchiveJobRequestMessage.Builder builder = GetSearchArchiveJobRequestMessage.newBuilder()
                                                                                              .setSource(source.asPrimitive())
                                                                                              .setTarget(target.asPrimitive())
                                                                                              .setJobId(jobId);
        // getAllResults is set only when the caller supplies a value. An empty Optional leaves the
        // field untouched, so the receiver applies its own default.
        getAllresults.ifPresent(builder::setGetAllResults);
        return builder.build();
    }

    /**
     * Uses the same source, target and job ID triple as the get request, so a given job is
     * addressed the same way for polling and for cancelling.
     */
    public static CancelSearchArchiveJobRequestMessage buildCancelSearchArchiveJobRequestMessage(ComputerGuid source, DestinationGuid target, int jobId) {
        CancelSearchArchiveJobRequestMessage.Builder builder = CancelSearchArchiveJobRequestMessage.newBuilder()
                                                                                                     .setSource(source.asPrimitive())
                                                                                                     .setTarget(target.asPrimitive())
                                                                                                     .setJobId(jobId);
        return builder.build();
    }
}
