/*
 * Converts the storage engine's Java model objects to and from the protocol-buffer records kept in
 * LevelDB, and back again. It covers local files, in-flight work, secure path sets, file-activity
 * events, backup-session statistics, scan statistics, engine-state records and destination
 * out-of-space data. Write paths usually check required fields with checkNotNull and then fill a
 * builder. Read paths fill in defaults or nulls for fields an older or partial record lacks. Enum
 * conversions match constants by name, so the Java enums and the proto enums must keep matching
 * constant names. The only shared state is the static logger and the static file utility used when
 * building maintenance records.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.OutOfSpaceStats.OutOfSpaceReason;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.scan.ActiveScanState;
import com.renrilin.engine.v3.fileactivity.scan.EngineLFVTraversalData;
import com.renrilin.engine.v3.fileactivity.scan.PersistedScanStats;
import com.renrilin.engine.v3.fileprocessing.MissingFileMetadataReason;
import com.renrilin.engine.v3.localstorage.IEngineState;
import com.renrilin.engine.v3.localstorage.InFlightWorkItem;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.localstorage.SecurePathSetItem;
import com.renrilin.engine.v3.localstorage.SelectionPathItem;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord;
import com.renrilin.protos.client.V3LocalStorage.DestinationDataRecord;
import com.renrilin.protos.client.V3LocalStorage.EngineStateLFVTraversalRecord;
import com.renrilin.protos.client.V3LocalStorage.EngineStateMaintenanceRecord;
import com.renrilin.protos.client.V3LocalStorage.HashValue;
import com.renrilin.protos.client.V3LocalStorage.Path;
import com.renrilin.protos.client.V3LocalStorage.PersistedScanStatsRecord;
import com.renrilin.transport.FileType;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Centralizes knowledge about how Java classes are mapped to ProtoBuf types.
 */
public class LocalStorageAdapter {

    /**
     * Used only by toEngineExcludesHashData, to warn when a stored excludes record lacks one of
     * its hashes.
     */
    private static final Logger log = LoggerFactory.getLogger(LocalStorageAdapter.class, "V3E::");

    /**
     * Length value that marks a deletion in records written before the explicit isDeletedEvent
     * flag existed. buildLocalFile and toFileActivityEvent check it only when that flag is absent.
     */
    private static final long DELETED_LENGTH = -1;

    /**
     * Queried by buildRecord(IMaintenanceData) to decide whether each path is a directory. It is a
     * non-final static field, so assigning another instance changes that check for every caller in
     * the process.
     */
    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * Creates a {@code LocalFile} from the corresponding value stored in LevelDb.
     *
     * @param localFileRecord A {@link V3LocalStorage.LocalFileRecord}. May be null
     *
     * @return A {@code LocalFile}, or null if {@code localFileRecord} was null
     */
    @Nullable
    public static LocalFile toLocalFile(@Nullable final V3LocalStorage.LocalFileRecord localFileRecord) {
        // Stays null when the record is null, so a missing LevelDB value passes through as null
        // instead of throwing.
        LocalFile localFile = null;
        if (localFileRecord != null) {
            localFile = buildLocalFile(localFileRecord);
        }
        return localFile;
    }

    /**
     * Creates a {@code V3LocalStorage.LocalFileRecord} from the given {@code LocalFile}.
     *
     * @param localFile A {@link LocalFile}. May not be null.
     *
     * @return A {@code LocalFileRecord}
     */
    public static V3LocalStorage.LocalFileRecord toLocalFileRecord(final LocalFile localFile) {
        // Fails fast with NullPointerException on a null file or a null file type, because
        // toProtoFileType would otherwise dereference a null type.
        validateRequiredFields(localFile);

        return buildRecord(localFile);
    }

    private static void validateRequiredFields(final LocalFile localFile) {
        checkNotNull(localFile);
        checkNotNull(localFile.getFileType());
    }

    private static V3LocalStorage.LocalFileRecord buildRecord(final LocalFile localFile) {
        // The record holds no path. The caller must keep the file's identity separately, for
        // example as the LevelDB key.
        final V3LocalStorage.LocalFileRecord.Builder localFileB = V3LocalStorage.LocalFileRecord.newBuilder();
        localFileB.setLastModified(localFile.getLastModified())
                        .setLength(localFile.getLength());
        localFileB.setFileType(toProtoFileType(localFile.getFileType()));
        localFileB.setMetadataChecksumMd5(localFile.getMetadataChecksumByteString());
        // The deleted flag is always set explicitly here. Records written by this method therefore
        // always report hasIsDeletedEvent, and the legacy length check in buildLocalFile never
        // applies to them.
        localFileB.setIsDeletedEvent(localFile.isDeletedEvent());
        // Include tags and exclude tags are built the same way but go to two different repeated
        // fields. Each list keeps its iteration order, and each tag becomes three primitive ids:
        // plan, destination and data sync.
        localFile.getSessionTags().forEach(backupSessionTag -> {
            final V3LocalStorage.BackupSessionTagRecord.Builder tagB = V3LocalStorage.BackupSessionTagRecord.newBuilder();
            tagB.setPlanUid(backupSessionTag.getPlanUid().asPrimitive());
            tagB.setDestinationUid(backupSessionTag.getDestinationGuid().asPrimitive());
            tagB.setDataSyncUid(backupSessionTag.getDataSyncUid().asPrimitive());
            localFileB.addBackupSessionTagRecord(tagB.build());
        });
        localFile.getSessionExcludeTags().forEach(backupSessionTag -> {
            final V3LocalStorage.BackupSessionTagRecord.Builder tagB = V3LocalStorage.BackupSessionTagRecord.newBuilder();
            tagB.setPlanUid(backupSessionTag.getPlanUid().asPrimitive());
            tagB.setDestinationUid(backupSessionTag.getDestinationGuid().asPrimitive());
            tagB.setDataSyncUid(backupSessionTag.getDataSyncUid().asPrimitive());
            localFileB.addBackupSessionExcludedTagRecord(tagB.build());
        });

        return localFileB.build();
    }

    private static LocalFile buildLocalFile(final V3LocalStorage.LocalFileRecord localFileRecord) {
        final LocalFile.Builder localFileBuilder = new LocalFile.Builder();
        // Each stored scalar is copied as-is. Unset proto fields arrive as their proto defaults,
        // for example zero for lastModified.
        localFileBuilder.lastModified(localFileRecord.getLastModified());
        localFileBuilder.length(localFileRecord.getLength());
        localFileBuilder.fileType(toJavaFileType(localFileRecord.getFileType()));
        localFileBuilder.metadataChecksum(localFileRecord.getMetadataChecksumMd5());
        localFileBuilder.isDeletedEvent(localFileRecord.getIsDeletedEvent());

        // Backwards compatible implementation for detecting deleted events
        if (localFileRecord.hasIsDeletedEvent() == false && localFileRecord.getLength() == DELETED_LENGTH) {
            localFileBuilder.isDeletedEvent(true);
        }

        // The raw tag records go straight to the builder, one call per tag, in stored order.
        // Include tags and exclude tags are kept apart, as on the write side.
        localFileRecord.getBackupSessionTagRecordList().forEach(backupSessionTagRecord ->
                localFileBuilder.addSessionTag(backupSessionTagRecord));
        localFileRecord.getBackupSessionExcludedTagRecordList().forEach(backupSessionTagRecord ->
                localFileBuilder.addSessionExcludeTag(backupSessionTagRecord));

        return localFileBuilder.build();
    }

    /**
     * Handles converting a {@link MissingFileMetadataReason} to a proto enum
     *
     * @param reason the {@link MissingFileMetadataReason} to convert
     *
     * @return the converted value, or {@link V3LocalStorage.MissingFileMetadataReason#REASON_UNKNOWN}
     */
    static V3LocalStorage.MissingFileMetadataReason toReportReason(final MissingFileMetadataReason reason) {
        // Switching on a null enum throws NullPointerException, so the argument must be non-null.
        // Because default sits above UNKNOWN, any constant without its own case also maps to
        // REASON_UNKNOWN.
        switch (reason) {
            case OVERSIZED_FILE:
                return V3LocalStorage.MissingFileMetadataReason.OVERSIZED_FILE;
            case FILE_STUB:
                return V3LocalStorage.MissingFileMetadataReason.FILE_STUB;
            case PERMISSION_DENIED:
                return V3LocalStorage.MissingFileMetadataReason.PERMISSION_DENIED;
            default:
            case UNKNOWN:
                return V3LocalStorage.MissingFileMetadataReason.REASON_UNKNOWN;
        }
    }

    /**
     * Handles converting a {@link com.renrilin.engine.v3.fileprocessing.MissingFileMetadataReason} from a proto enum
     *
     * @param reason the proto enum to convert
     *
     * @return the converted value, or {@link MissingFileMetadataReason#UNKNOWN}
     */
    static MissingFileMetadataReason fromReportReason(final V3LocalStorage.MissingFileMetadataReason reason) {
        // Mirror of toReportReason. Any proto value other than the three named reasons, including
        // one added later, falls through to UNKNOWN.
        switch (reason) {
            case OVERSIZED_FILE:
                return MissingFileMetadataReason.OVERSIZED_FILE;
            case FILE_STUB:
                return MissingFileMetadataReason.FILE_STUB;
            case PERMISSION_DENIED:
                return MissingFileMetadataReason.PERMISSION_DENIED;
            default:
            case REASON_UNKNOWN:
                return MissingFileMetadataReason.UNKNOWN;
        }
    }

    /**
     * Converts our Java {@code FileType} instance to the Proto version.
     *
     * @param javaFileType A {@link FileType}.
     *
     * @return A {@link V3LocalStorage.FileType}.
     */
    static V3LocalStorage.FileType toProtoFileType(final FileType javaFileType) {
        // Matches by constant name. Enum valueOf throws IllegalArgumentException if the proto enum
        // has no constant named like the Java one, so the two enums must keep identical names.
        return V3LocalStorage.FileType.valueOf(javaFileType.name());
    }

    /**
     * Converts our Proto {@code FileType} instance to the Java version.
     *
     * @param protoFileType A {@link V3LocalStorage.FileType}.
     *
     * @return A {@link FileType}.
     */
    static FileType toJavaFileType(final V3LocalStorage.FileType protoFileType) {
        // Inverse of toProtoFileType. It has the same rule: a proto constant with no Java constant
        // of the same name makes valueOf throw.
        return FileType.valueOf(protoFileType.name());
    }

    /**
     * Converts a primitive byte array to a ProtoBuf ByteString.
     *
     * @param bytes The byte array.
     *
     * @return A {@link ByteString}.
     */
    private static ByteString toByteString(final byte[] bytes) {
        // ByteString.copyFrom copies the array, so changing the source array later does not alter
        // the built record.
        return ByteString.copyFrom(bytes);
    }

    /**
     * Converts a pair of values into the corresponding value used to refer to an inflight work item.
     *
     * @param backupSessionId A {@link BackupSessionId}.
     * @param fileId A {@link FileId}.
     *
     * @return A {@code InFlightWorkHandle}.
     */
    static InFlightWorkVirtualTable.InFlightWorkHandle toHandle(final BackupSessionId backupSessionId, final FileId
                    fileId) {
        // Returns null rather than throwing when either part is missing. Callers must handle a
        // null handle.
        if (backupSessionId == null || fileId == null) {
            return null;
        } else {
            return new InFlightWorkVirtualTable.InFlightWorkHandle(backupSessionId, fileId);
        }
    }

    /**
     * Builds and returns a {@code InFlightWorkRecord} from the given {@code InFlightWorkItem}.
     *
     * @param item The item.
     * @return A {@code InFlightWorkRecord}.
     */
    static V3LocalStorage.InFlightWorkRecord toInFlightWorkRecord(final InFlightWorkItem item) {
        // Path, file id and checksum list must all be non-null before building, because
        // buildRecord reads the path and walks the checksum list.
        validateRequiredFields(item);

        return buildRecord(item);
    }

    /**
     * Builds and returns a {@code InFlightWorkItem} object from the given {@code InFlightWorkRecord}.
     *
     * @param fileId The {@code FileId} representing the file.
     * @param record The {@code InFlightWorkRecord}.
     *
     * @return A {@code InFlightWorkItem}.
     */
    static InFlightWorkItem toInFlightWorkItem(final FileId fileId, final V3LocalStorage.InFlightWorkRecord record) {
        // The record stores only the path and the checksums. The file id comes from the caller,
        // typically from the key under which the record was found.
        final InFlightWorkItem item = new InFlightWorkItem(fileId, record.getFilePath());
        // Checksums are added in stored order, which is the order toProtoMD5s wrote them in, so a
        // round trip keeps the sequence of sent blocks.
        for (final ByteString protoCksm : record.getSentBlockChecksumsList()) {
            item.addSentBlockChecksum(toMD5(protoCksm));
        }

        return item;
    }

    private static void validateRequiredFields(final InFlightWorkItem item) {
        checkNotNull(item);
        checkNotNull(item.getFileId());
        checkNotNull(item.getPath());
        checkNotNull(item.getSentBlockChecksums());
    }

    private static V3LocalStorage.InFlightWorkRecord buildRecord(final InFlightWorkItem item) {
        // The file id is not stored here. toInFlightWorkItem rebuilds it from its own fileId
        // argument.
        return V3LocalStorage.InFlightWorkRecord.newBuilder()
                        .setFilePath(item.getPath())
                        .addAllSentBlockChecksums(toProtoMD5s(item.getSentBlockChecksums()))
                        .build();
    }

    private static MD5Value toMD5(final ByteString protoMD5) {
        // Builds the value from a fresh byte array taken from the ByteString.
        return MD5Value.newMD5Value(protoMD5.toByteArray());
    }

    private static SHA256Value toSHA256(final ByteString protoSHA256) {
        return SHA256Value.newSha256Value(protoSHA256.toByteArray());
    }

    private static List<ByteString> toProtoMD5s(final List<MD5Value> checksums) {
        // Sized to the input so the list never has to grow. The output holds one ByteString per
        // checksum, in the same order.
        final List<ByteString> convertedValue = Lists.newArrayListWithCapacity(checksums.size());
        for (final MD5Value md5 : checksums) {
            convertedValue.add(toByteString(md5.array()));
        }

        return convertedValue;
    }

    /**
     * Converts a secure path set item to a secure path set record.
     *
     * @param securePathSetItem a {@code SecurePathSetItem}
     *
     * @return a SecurePathSetRecord
     */
    public static V3LocalStorage.SecurePathSetRecord toSecurePathSetRecord(final SecurePathSetItem securePathSetItem) {
        // Each selection path becomes one nested entry holding its path, its directory and
        // selected flags, and every secure path under it. The plan uid of the item is not written,
        // so readers must supply it.
        final V3LocalStorage.SecurePathSetRecord.Builder builder = V3LocalStorage.SecurePathSetRecord.newBuilder();
        for (final SelectionPathItem selectionPathItem : securePathSetItem.getAllSelectionPathItems()) {
            V3LocalStorage.SecurePathSetRecord.SelectionPath.Builder spBuilder =
                    V3LocalStorage.SecurePathSetRecord.SelectionPath.newBuilder();
            spBuilder.setPathSetPath(selectionPathItem.getPathSetPath());
            spBuilder.setIsDirectory(selectionPathItem.isDirectory());
            spBuilder.setIsSelected(selectionPathItem.isSelected());
            for (final String securePath : selectionPathItem.getSecurePaths()) {
                spBuilder.addSecurePaths(securePath);
            }
            builder.addSelectionPaths(spBuilder.build());
        }
        return builder.build();
    }

    /**
     * Converts a secure path set record to a secure path set item.
     *
     * @param planUid the plan uid
     * @param securePathSetRecord a {@code SecurePathSetRecord}
     *
     * @return a {@code SecurePathSetItem}
     */
    public static SecurePathSetItem toSecurePathSetItem(final PlanUid planUid,
                                                        final V3LocalStorage.SecurePathSetRecord securePathSetRecord) {
        // The plan uid comes from the caller because toSecurePathSetRecord does not store it.
        final SecurePathSetItem securePathSetItem = new SecurePathSetItem(planUid);
        for (final V3LocalStorage.SecurePathSetRecord.SelectionPath selectionPath : securePathSetRecord
                        .getSelectionPathsList()) {
            final String pathSetPath = selectionPath.getPathSetPath();
            // The selection path must be registered before its secure paths are attached, because
            // those are added by looking up the same pathSetPath.
            securePathSetItem.addSelectionPath(pathSetPath, selectionPath.getIsDirectory(), selectionPath
                            .getIsSelected());
            for (final String securePath : selectionPath.getSecurePathsList()) {
                securePathSetItem.addSecurePathToSelectionPath(pathSetPath, securePath);
            }
        }
        return securePathSetItem;
    }

    public static String toFileActivityPath(final FileActivityEvent fileActivityEvent) {
        // Applies the same checks as toFileActivityRecord. The path it returns is not part of the
        // record, so the pair of calls yields a key and a value for storage.
        validateRequiredFields(fileActivityEvent);
        return fileActivityEvent.getFilePath();
    }

    /**
     * Builds and returns a {@code FileActivityRecord} from the given {@code FileActivityEvent}.
     *
     * @param fileActivityEvent The {@link FileActivityEvent}.
     *
     * @return A {@code FileActivityRecord}.
     */
    public static V3LocalStorage.FileActivityRecord toFileActivityRecord(final FileActivityEvent fileActivityEvent) {
        validateRequiredFields(fileActivityEvent);
        return buildRecord(fileActivityEvent);
    }

    /**
     * Builds and returns a {@code FileActivityEvent} object from the given path and {@link V3LocalStorage.FileActivityRecord}
     *
     * @param filePath The path.
     * @param fileActivityRecord The {@code FileActivityRecord}.
     *
     * @return A {@code FileActivityEvent}.
     */
    public static FileActivityEvent toFileActivityEvent(final String filePath, final V3LocalStorage.FileActivityRecord
                    fileActivityRecord) {
        // Starts from the stored flag. Unset, that flag reads as false by proto default, and the
        // legacy check below may override it.
        boolean isDeletedEvent = fileActivityRecord.getIsDeletedEvent();

        // Backwards compatible implementation for detecting deleted events
        if (fileActivityRecord.hasIsDeletedEvent() == false && fileActivityRecord.getLength() == DELETED_LENGTH) {
            isDeletedEvent = true;
        }

        // The path comes from the caller because buildRecord(FileActivityEvent) stores none.
        return new FileActivityEvent(filePath,
                                     toJavaFileType(fileActivityRecord.getFileType()),
                                     fileActivityRecord.getLastMod(),
                                     fileActivityRecord.getLength(),
                                     isDeletedEvent);
    }

    private static void validateRequiredFields(final FileActivityEvent item) {
        // The event, its path and its file type must be non-null. The path is checked here even
        // though only toFileActivityPath uses it.
        checkNotNull(item);
        checkNotNull(item.getFilePath());
        checkNotNull(item.getFileType());
    }

    private static V3LocalStorage.FileActivityRecord buildRecord(final FileActivityEvent item) {
        // The deleted flag is always written explicitly, so records built here never fall back to
        // the DELETED_LENGTH rule when read.
        return V3LocalStorage.FileActivityRecord.newBuilder()
                        .setLastMod(item.getLastMod())
                        .setLength(item.getLength())
                        .setIsDeletedEvent(item.isDeletedEvent())
                        .setFileType(toProtoFileType(item.getFileType()))
                        .build();
    }

    /**
     * @param fileActivityQueuePointer the queue pointer to map
     *
     * @return the Queue Table To Use
     */
    public static FileActivityQueueTableMapping toQueueTableMapping(V3LocalStorage.FileActivityQueuePointer fileActivityQueuePointer) {
        // Delegates to FileActivityQueueTableMapping, which owns the mapping between proto queue
        // pointers and queue tables.
        return FileActivityQueueTableMapping.fromFileActivityQueuePointer(fileActivityQueuePointer);
    }

    /**
     * toggle the table the BackupSessionDataRecord's CurrentQueuePointer points to
     *
     * @param bsdr the BackupSessionDataRecord to toggle
     *
     * @return a new BackupSessionDataRecord with the queue pointer toggled
     */
    public static BackupSessionDataRecord toggleCurrentQueuePointer(final BackupSessionDataRecord bsdr) {
        // Maps the current pointer to its table mapping, toggles it, and maps it back. toBuilder
        // keeps every other field of bsdr, and the input record itself is not changed.
        return bsdr.toBuilder()
                   .setCurrentQueuePointer(toQueueTableMapping(bsdr.getCurrentQueuePointer())
                                                   .toggle()
                                                   .getFileActivityQueuePointer())
                   .build();
    }

    /**
     * Constructs a new BackupSessionDataRecord based on the information from a SessionStats instance. The
     * SessionStats values are read while synchronized on the SessionStats instance.
     *
     * @param s data for producing a new BackupSessionDataRecord to be persisted
     * @param bsdr starting BackupSessionDataRecord
     *
     * @return The new BackupSessionDataRecord to persist.
     */
    static BackupSessionDataRecord toBackupSessionDataRecord(@Nonnull final SessionStats s,
                                                             @Nonnull final BackupSessionDataRecord bsdr) {
        // Only s is null-checked. A null bsdr fails with NullPointerException at toBuilder
        // instead.
        checkNotNull(s);
        final BackupSessionDataRecord bsdrPersisted;
        // Holding the lock on s while reading means the seven values come from a single consistent
        // state for any code that also synchronizes on s to update them. Without it the file and
        // byte counts could be read half-updated.
        synchronized (s) {
            // Fields of bsdr that are not overwritten below, such as the current queue pointer,
            // carry over unchanged from the starting record.
            bsdrPersisted = bsdr.toBuilder()
                                .setResumeTs(s.getResumeTimestamp())
                                .setFilesQueuedToCurrent(s.getNumRemainingFilesToBackup())
                                .setBytesQueuedToCurrent(s.getNumRemainingSourceBytes())
                                .setFilesScheduledForFuture(s.getNumScheduledFiles())
                                .setBytesScheduledForFuture(s.getNumScheduledBytes())
                                .setLastBackupTs(s.getLastBackupTimestamp())
                                .setLastCompletedBackupTs(s.getLastCompletedBackupTimestamp())
                                .build();
        }
        return bsdrPersisted;
    }

    static SessionStats toBackupSessionStats(BackupSessionId bsid, BackupSessionDataRecord bsdr) {
        // No lock is taken, because the stats object is new and not yet visible to other threads.
        // This is the inverse of toBackupSessionDataRecord for the same seven values.
        final SessionStats stats = new SessionStats(bsid);
        stats.setResumeTimestamp(bsdr.getResumeTs());

        stats.setNumRemainingFilesToBackup(bsdr.getFilesQueuedToCurrent());
        stats.setNumRemainingSourceBytes(bsdr.getBytesQueuedToCurrent());
        stats.setNumScheduledFiles(bsdr.getFilesScheduledForFuture());
        stats.setNumScheduledBytes(bsdr.getBytesScheduledForFuture());
        stats.setLastBackupTimestamp(bsdr.getLastBackupTs());
        stats.setLastCompletedBackupTimestamp(bsdr.getLastCompletedBackupTs());

        return stats;
    }

    /**
     * Converts {@link ScanStats} into a {@link V3LocalStorage.PlanDataRecord}
     */
    public static V3LocalStorage.PlanDataRecord toPlanDataRecord(@Nonnull final ScanStats scanStats) {
        // This overload leaves userExcludesHash unset on the plan record. Use the two-argument
        // form when that hash must be stored.
        checkNotNull(scanStats);
        final V3LocalStorage.ScanStatsRecord stats = toScanStatsRecord(scanStats);
        return V3LocalStorage.PlanDataRecord.newBuilder().setScanStats(stats).build();
    }

    /**
     * Converts {@link ScanStats} and the user excludes hash into a {@link V3LocalStorage.PlanDataRecord}
     */
    public static V3LocalStorage.PlanDataRecord toPlanDataRecord(@Nonnull final ScanStats scanStats, @Nonnull final SHA256Value userExcludesHash) {
        checkNotNull(scanStats);
        checkNotNull(userExcludesHash);
        final V3LocalStorage.ScanStatsRecord stats = toScanStatsRecord(scanStats);
        // toProtoHashValue checks the hash again and copies its bytes into the record.
        final V3LocalStorage.HashValue hash = toProtoHashValue(userExcludesHash);
        return V3LocalStorage.PlanDataRecord.newBuilder().setScanStats(stats).setUserExcludesHash(hash).build();
    }

    /**
     * Converts {@link V3LocalStorage.ScanStatsRecord} to the runtime model
     */
    @ParametersAreNonnullByDefault
    static ScanStats toScanStats(V3LocalStorage.ScanStatsRecord statsRecord) {
        // Proto defaults fill any unset timestamps and counts, so an empty record yields zeros.
        checkNotNull(statsRecord);
        ScanStats stats = new ScanStats();
        stats.setLastScanStartedTs(statsRecord.getLastScanStartedTs());
        stats.setLastScanSucceededTs(statsRecord.getLastScanSucceededTs());

        // Presence is checked so that a count that was never recorded reads back as null, not as
        // 0. A stored 0 still reads back as 0.
        if (statsRecord.hasLastScanSucceededFilecount()) {
            stats.setlastScanSucceededNumFilesScanned(statsRecord.getLastScanSucceededFilecount());
        } else {
            stats.setlastScanSucceededNumFilesScanned(null);
        }

        stats.setNumFilesScanned(statsRecord.getSelectedFiles());
        stats.setNumBytesScanned(statsRecord.getSelectedBytes());

        return stats;
    }

    /**
     * Converts {@link ScanStats} into a {@link V3LocalStorage.ScanStatsRecord}
     */
    @ParametersAreNonnullByDefault
    static V3LocalStorage.ScanStatsRecord toScanStatsRecord(ScanStats scanStats) {
        // The four scalar fields are always written. Only the last-succeeded file count is
        // optional, matching how toScanStats reads it back.
        V3LocalStorage.ScanStatsRecord.Builder builder = V3LocalStorage.ScanStatsRecord.newBuilder()
                .setLastScanStartedTs(scanStats.getLastScanStartedTs())
                .setLastScanSucceededTs(scanStats.getLastScanSucceededTs())
                .setSelectedFiles(scanStats.getNumFilesScanned())
                .setSelectedBytes(scanStats.getNumBytesScanned());

        // An empty Optional leaves the field unset, so toScanStats later reports it as null. This
        // keeps "unknown" and "zero files" apart across a round trip.
        if (scanStats.getLastScanSucceededNumFilesScanned().isPresent()) {
            builder = builder.setLastScanSucceededFilecount(scanStats.getLastScanSucceededNumFilesScanned().get());
        }

        return builder.build();
    }

    public static EngineStateMaintenanceRecord buildRecord(final IEngineState.IMaintenanceData data) {
        checkNotNull(data);

        final EngineStateMaintenanceRecord.Builder builder = EngineStateMaintenanceRecord.newBuilder();
        for (final String path : data.getPathsToRemove()) {
            // The type is decided by asking the file system at build time. Any path not reported
            // as a directory, whatever the reason, is stored as FILE.
            final V3LocalStorage.FileType fileType = fileUtilityService.newFile(path).isDirectory()
                    ? V3LocalStorage.FileType.DIR : V3LocalStorage.FileType.FILE;
            final Path pathProto = Path.newBuilder().setFilePath(path).setFileType(fileType).build();
            builder.addPathsToRemove(pathProto);
        }
        return builder.build();
    }

    public static LevelDbEngineState.EngineMaintenanceData toEngineMaintenanceData(final V3LocalStorage.EngineStateMaintenanceRecord record) {
        checkNotNull(record);
        // Only the paths are kept and the stored file types are dropped. Duplicate paths in the
        // record collapse into one entry in the set.
        final Set<String> pathsToRemove = new HashSet<>(16);
        for (final Path path : record.getPathsToRemoveList()) {
            pathsToRemove.add(path.getFilePath());
        }
        return new LevelDbEngineState.EngineMaintenanceData(pathsToRemove);
    }

    public static V3LocalStorage.EngineStateExcludesRecord buildRecord(final IEngineState.IExcludesHashData data) {
        checkNotNull(data);

        // Both hashes are required. toProtoHashValue throws NullPointerException if either one is
        // null.
        final HashValue systemExcludesHash = LocalStorageAdapter.toProtoHashValue(data.getSystemExcludesHash());
        final HashValue hostSystemExcludesHash = LocalStorageAdapter.toProtoHashValue(data.getHostSystemExcludesHash());

        return V3LocalStorage.EngineStateExcludesRecord.newBuilder()
            .setSystemExcludesHash(systemExcludesHash)
            .setHostSystemExcludesHash(hostSystemExcludesHash)
            .build();
    }

    public static LevelDbEngineState.EngineExcludesHashData toEngineExcludesHashData(final V3LocalStorage.EngineStateExcludesRecord record) {
        checkNotNull(record);
        SHA256Value systemExcludesHash;
        // Both the outer message and its inner sha256 field must be present. A missing hash is
        // logged and replaced with SHA256Value.createNull, so reading never fails on an incomplete
        // record.
        if (record.hasSystemExcludesHash() && record.getSystemExcludesHash().hasSha256Hash()) {
            final ByteString byteString = record.getSystemExcludesHash().getSha256Hash();
            systemExcludesHash = new SHA256Value(byteString.toByteArray());
        } else {
            log.warn("Missing SystemExcludesHash on record={}",  record);
            systemExcludesHash = SHA256Value.createNull();
        }

        SHA256Value hostSystemExcludesHash;
        // Same lenient rule as the system hash: a missing host system excludes hash is logged and
        // replaced with a null-hash value.
        if (record.hasHostSystemExcludesHash() && record.getHostSystemExcludesHash().hasSha256Hash()) {
            final ByteString byteString = record.getHostSystemExcludesHash().getSha256Hash();
            hostSystemExcludesHash = new SHA256Value(byteString.toByteArray());
        } else {
            log.warn("Missing HostSystemExcludesHash on record={}",  record);
            hostSystemExcludesHash = SHA256Value.createNull();
        }

        return new LevelDbEngineState.EngineExcludesHashData(systemExcludesHash, hostSystemExcludesHash);
    }

    /**
     * Converts {@link V3LocalStorage.EngineStateActiveScanRecord} to {@link ActiveScanState}
     */
    @ParametersAreNonnullByDefault
    static ActiveScanState toActiveScanState(V3LocalStorage.EngineStateActiveScanRecord record) {
        checkNotNull(record);
        // The plan uid is read even for phases that do not use it. Unset, it holds the proto
        // default.
        PlanUid planUid = PlanUid.of(record.getPlanUid());
        MD5Value pathSelectionHash;
        // The hash is optional and stays null when absent. Only the LFV_TRAVERSE branch passes it
        // on.
        if (record.hasPathSelectionHash()) {
            pathSelectionHash = new MD5Value(record.getPathSelectionHash().toByteArray());
        } else {
            pathSelectionHash = null;
        }

        // Maps the proto phase to the Java phase by constant name, so both enums must share names.
        ActiveScanState.ScanPhase scanPhase = ActiveScanState.ScanPhase.valueOf(record.getScanPhase().name());

        // FS_WALK keeps only the plan uid, and LFV_TRAVERSE keeps the plan uid and the hash. Every
        // other phase becomes the idle state, discarding both.
        switch (scanPhase) {
            case FS_WALK:
                return ActiveScanState.fsWalk(planUid);
            case LFV_TRAVERSE:
                return ActiveScanState.lfvTraverse(planUid, pathSelectionHash);
            default:
                return ActiveScanState.idle();
        }
    }

    /**
     * Converts {@link ActiveScanState} to {@link V3LocalStorage.EngineStateActiveScanRecord}
     */
    @ParametersAreNonnullByDefault
    static V3LocalStorage.EngineStateActiveScanRecord toEngineStateActiveScanRecord(ActiveScanState activeScanState) {
        // Passes null stats, so the resulting record has no persisted scan stats field.
        return toEngineStateActiveScanRecord(activeScanState, null);
    }

    /**
     * Converts {@link ActiveScanState} to {@link V3LocalStorage.EngineStateActiveScanRecord}
     */
    @ParametersAreNonnullByDefault
    static V3LocalStorage.EngineStateActiveScanRecord toEngineStateActiveScanRecord(
            ActiveScanState activeScanState, PersistedScanStats persistedScanStats) {
        checkNotNull(activeScanState);
        // Maps the phase by name, the reverse of toActiveScanState.
        V3LocalStorage.EngineStateActiveScanRecord.ScanPhase scanPhase = V3LocalStorage.EngineStateActiveScanRecord
                .ScanPhase
                .valueOf(activeScanState.getScanPhase().name());

        V3LocalStorage.EngineStateActiveScanRecord.Builder builder = V3LocalStorage.EngineStateActiveScanRecord
                .newBuilder();
        builder = builder.setScanPhase(scanPhase);

        // Plan uid and path selection hash are written only when present. An idle state typically
        // produces a record holding only its phase.
        if (activeScanState.getPlanUid().isPresent()) {
            builder = builder.setPlanUid(activeScanState.getPlanUid().get().asPrimitive());
        }
        if (activeScanState.getPathSelectionHash().isPresent()) {
            builder = builder.setPathSelectionHash(ByteString.copyFrom(activeScanState.getPathSelectionHash().get().array()));
        }
        // Stats are optional and are attached only when supplied. toPersistedScanStats reads the
        // same three counters back.
        if (persistedScanStats != null) {
            final PersistedScanStatsRecord.Builder statsBuilder = PersistedScanStatsRecord.newBuilder();
            builder.setPersistedScanStats(statsBuilder
                    .setSelectedBytes(persistedScanStats.getNumBytesScanned())
                    .setSelectedFiles(persistedScanStats.getNumFilesScanned())
                    .setWalkedDirs(persistedScanStats.getNumDirsWalked())
                    .build());
        }

        return builder.build();
    }

    public static PersistedScanStats toPersistedScanStats(final V3LocalStorage.PersistedScanStatsRecord persistedScanStatsRecord) {
        // Passes the counters positionally as files, walked dirs, then bytes. This order must
        // match the PersistedScanStats constructor.
        return new PersistedScanStats(persistedScanStatsRecord.getSelectedFiles(),
                persistedScanStatsRecord.getWalkedDirs(),
                persistedScanStatsRecord.getSelectedBytes());
    }

    /**
     * Convert {@link EngineLFVTraversalData} to {@link V3LocalStorage.EngineStateLFVTraversalRecord}
     *
     * Optional fields will be set on the record only if they're present
     */
    @ParametersAreNonnullByDefault
    static EngineStateLFVTraversalRecord buildRecord(EngineLFVTraversalData data) {
        checkNotNull(data);
        EngineStateLFVTraversalRecord.Builder builder = EngineStateLFVTraversalRecord.newBuilder();

        // Each optional value is written only when present. An empty Optional leaves the field
        // unset, and toLFVTraversalData turns that back into null.
        if (data.getLastSuccessPathSelectionHash().isPresent()) {
            builder = builder.setLastSucceededPathSelectionHash(toByteString(
                    data.getLastSuccessPathSelectionHash().get().array()));
        }

        if (data.getLastSuccessTimestamp().isPresent()) {
            builder = builder.setLastSucceededTs(data.getLastSuccessTimestamp().get());
        }

        return builder.build();
    }

    /**
     * Convert {@link V3LocalStorage.EngineStateLFVTraversalRecord} to {@link EngineLFVTraversalData}
     *
     * If pathSelectionHash or timestamp are not set they will be null in the resulting data
     */
    @ParametersAreNonnullByDefault
    static EngineLFVTraversalData toLFVTraversalData(EngineStateLFVTraversalRecord record) {
        checkNotNull(record);
        MD5Value lastSucceededPathSelectionHash;
        // A present hash becomes an MD5Value. Absent, it stays null, matching the unset fields
        // written by buildRecord.
        if (record.hasLastSucceededPathSelectionHash()) {
            lastSucceededPathSelectionHash = new MD5Value(record.getLastSucceededPathSelectionHash().toByteArray());
        } else {
            lastSucceededPathSelectionHash = null;
        }

        Long lastSucceededTs;
        // A boxed Long is used so that a missing timestamp can be null rather than 0.
        if (record.hasLastSucceededTs()) {
            lastSucceededTs = record.getLastSucceededTs();
        } else {
            lastSucceededTs = null;
        }

        return new EngineLFVTraversalData(lastSucceededPathSelectionHash, lastSucceededTs);
    }

    public static OutOfSpaceStats toOutOfSpaceStats(final DestinationDataRecord record) {
        // A null record means no destination data is stored, and it is reported as no out-of-space
        // condition.
        if (record == null) {
            return null;
        }
        final OutOfSpaceReason outOfSpaceReason = toJavaOutOfSpaceReason(record.getOutOfSpaceReason());
        // The NULL reason constant also means no condition. The allotted value is then ignored,
        // even if one was stored.
        if (outOfSpaceReason == null) {
            return null;
        }
        final OutOfSpaceStats outOfSpaceStats = new OutOfSpaceStats(outOfSpaceReason);
        outOfSpaceStats.setAllotted(record.getAllotted());

        return outOfSpaceStats;
    }

    /**
     * Starts from the existing record so that fields other than reason and allotted are kept.
     */
    public static DestinationDataRecord toDestinationDataRecord(final OutOfSpaceStats outOfSpaceStats, @Nonnull final DestinationDataRecord record) {
        final DestinationDataRecord.Builder updatedRecordBuilder = record.toBuilder();
        // Example: null stats store reason NULL and allotted 0. Stats with a null reason and
        // allotted 500 store reason NULL but still keep 500, although toOutOfSpaceStats will
        // ignore that value because the reason is NULL.
        if (outOfSpaceStats == null || outOfSpaceStats.getReason() == null) {
            updatedRecordBuilder.setOutOfSpaceReason(DestinationDataRecord.OutOfSpaceReason.NULL);
        } else {
            final DestinationDataRecord.OutOfSpaceReason protoOutOfSpaceReason =
                            toProtoOutOfSpaceReason(outOfSpaceStats.getReason());
            updatedRecordBuilder.setOutOfSpaceReason(protoOutOfSpaceReason);
        }

        if (outOfSpaceStats == null) {
            updatedRecordBuilder.setAllotted(0L);
        } else {
            updatedRecordBuilder.setAllotted(outOfSpaceStats.getAllotted());
        }
        return updatedRecordBuilder.build();
    }

    public static DestinationDataRecord.OutOfSpaceReason toProtoOutOfSpaceReason(final OutOfSpaceReason outOfSpaceReason) {
        if (outOfSpaceReason == null) {
            // The proto NULL constant stands in for Java null, so every stored reason has a value.
            return DestinationDataRecord.OutOfSpaceReason.NULL;
        } else {
            return DestinationDataRecord.OutOfSpaceReason.valueOf(outOfSpaceReason.name());
        }
    }

    public static OutOfSpaceReason toJavaOutOfSpaceReason(final DestinationDataRecord.OutOfSpaceReason outOfSpaceReason) {
        // Inverse of toProtoOutOfSpaceReason: NULL becomes Java null, and other constants map by
        // name. The argument itself must be non-null, because name() is called on it.
        if (outOfSpaceReason == DestinationDataRecord.OutOfSpaceReason.NULL) {
            return null;
        } else {
            return OutOfSpaceReason.valueOf(outOfSpaceReason.name());
        }
    }

    static SHA256Value toSHA256Value(final V3LocalStorage.HashValue shaValue) {
        // Lenient read: a null message or a missing hash gives SHA256Value.createNull instead of
        // throwing.
        if (shaValue == null || shaValue.hasSha256Hash() == false) {
            return SHA256Value.createNull();
        }
        return new SHA256Value(shaValue.getSha256Hash().toByteArray());
    }

    public static V3LocalStorage.HashValue toProtoHashValue(final SHA256Value shaValue) {
        // Strict write, unlike toSHA256Value: a null value throws NullPointerException. The bytes
        // are copied into the new message.
        checkNotNull(shaValue);
        final ByteString byteString = toByteString(shaValue.getArray());
        return V3LocalStorage.HashValue.newBuilder().setSha256Hash(byteString)
                .build();
    }
}
