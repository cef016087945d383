// Authority server stand-in: the storage destination's answers to restore, browsing and archive search, from what it stored.
package com.renrilin.standin.authority;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.Version;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.protos.shared.RestoreMessages;
import com.renrilin.protos.shared.RestoreStructure;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.protos.shared.v3.ArchiveSearchMessages;
import com.renrilin.protos.shared.v3.ArchiveSearchStructure;
import com.renrilin.protos.shared.v3.BackupStructure;
import com.renrilin.protos.shared.v3.RestoreMessages.BackupClientV3StartRestoreMessage;
import com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3FileRestoreBackupDataMessage;
import com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3FileRestoreStartedMessage;
import com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3RestoreStartedMessage;
import com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3RestoreStoppedMessage;
import com.renrilin.transport.FileType;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Restore sends the chosen files (and everything under a chosen folder) as they were at the job's time, parents
 * first, each with its metadata block and then its data blocks as they were stored. Browsing lists a folder's
 * children and a file's versions; a file whose version at the time is a deletion is left out of restore and file
 * contents, and listed among the children only when deleted files are asked for. A search decrypts the stored paths
 * with the user's data key (the stand-in, as authority, issued it; the data key the search names only when there is
 * none) and matches them.
 */
final class StorageQueries {

    private static final Logger log = LoggerFactory.getLogger(StorageQueries.class);

    private final Storage storage;
    /** The results of the searches made, by job id. */
    private final Map<Integer, List<ArchiveSearchStructure.SearchArchiveJobFileStats>> searches = new HashMap<>();
    private int lastJobId;

    StorageQueries(Storage storage) {
        this.storage = storage;
    }

    Message answer(ProtoWrapper request, Storage.Sender sender) throws IOException {
        return switch (request.getMessage()) {
            case BackupClientV3StartRestoreMessage m -> restore(m, sender);
            case PlanAdministrationMessages.GetPlanFileChildrenRequest m -> children(m);
            case PlanAdministrationMessages.GetPlanFileVersionsRequest m -> versions(m);
            case RestoreMessages.FileTreeMetadataRequest m -> contents(m.getFileTreeQueryData());
            case ArchiveSearchMessages.CreateSearchArchiveJobRequestMessage m -> search(request, m, sender);
            case ArchiveSearchMessages.GetSearchArchiveJobRequestMessage m -> ArchiveSearchMessages.GetSearchArchiveJobResponseMessage.newBuilder()
                    .setRequestId(request.getRequestId()).setSource(m.getSource()).setTarget(m.getTarget()).setJobId(m.getJobId())
                    .addAllStats(searches.getOrDefault(m.getJobId(), List.of())).setStatus(ArchiveSearchStructure.SearchArchiveJobStatus.DONE).build();
            case ArchiveSearchMessages.CancelSearchArchiveJobRequestMessage m -> ArchiveSearchMessages.CancelSearchArchiveJobResponseMessage.newBuilder()
                    .setRequestId(request.getRequestId()).setSource(m.getSource()).setTarget(m.getTarget()).setJobId(m.getJobId())
                    .setDidCancel(searches.remove(m.getJobId()) != null).build();
            default -> {
                log.debug("Not answered by the storage: {}", request.getMessage().getDescriptorForType().getFullName());
                yield null;
            }
        };
    }

    private Message restore(BackupClientV3StartRestoreMessage m, Storage.Sender sender) throws IOException {
        final RestoreStructure.SecureRestoreJob job = m.getSecureRestoreJob();
        final long planUid = job.getPlanUid();
        final long jobId = job.getRestoreJobId();
        final Map<ByteString, BackupStructure.FileVersionInfo> latest = storage.latest(planUid, job.getTimestamp() > 0 ? job.getTimestamp() : Long.MAX_VALUE);
        final Set<ByteString> chosen = Set.copyOf(job.getFileIdsList());
        final List<BackupStructure.FileDataItem> files = new ArrayList<>();
        for (BackupStructure.FileDataItem item : lastItems(planUid, latest)) {
            if (!deleted(item.getFileVersionInfo()) && under(item.getFileVersionInfo().getFileId(), chosen, latest)) {
                files.add(item);
            }
        }
        files.sort(Comparator.comparingInt(item -> depth(item.getFileVersionInfo().getFileId(), latest)));
        log.info("Restore {} of plan {}: {} files", jobId, planUid, files.size());
        sender.send(ProtoFactory.wrapMessage(BackupServerV3RestoreStartedMessage.newBuilder().setSourceGuid(m.getSourceGuid())
                .setTargetGuid(m.getTargetGuid()).setRestoreJobId(jobId).build()));
        for (BackupStructure.FileDataItem item : files) {
            final BackupServerV3FileRestoreStartedMessage.Builder started = BackupServerV3FileRestoreStartedMessage.newBuilder()
                    .setSourceGuid(m.getSourceGuid()).setTargetGuid(m.getTargetGuid()).setRestoreJobId(jobId)
                    .setFileVersion(planFileVersion(planUid, item.getFileVersionInfo()));
            final List<BackupStructure.TransportBlock> data = new ArrayList<>();
            for (BackupStructure.TransportBlock block : item.getTransportBlocksList()) {
                if (block.getIsMetadata()) {
                    started.setMetadataBlock(storage.block(block.getSourceChecksum()));
                } else {
                    data.add(block);
                }
            }
            sender.send(ProtoFactory.wrapMessage(started.setNumBlocks(data.size()).build()));
            for (BackupStructure.TransportBlock block : data) {
                sender.send(ProtoFactory.wrapMessage(BackupServerV3FileRestoreBackupDataMessage.newBuilder().setSourceGuid(m.getSourceGuid())
                        .setTargetGuid(m.getTargetGuid()).setRestoreJobId(jobId).setDataBlock(storage.block(block.getSourceChecksum())).build()));
            }
        }
        sender.send(ProtoFactory.wrapMessage(BackupServerV3RestoreStoppedMessage.newBuilder().setSourceGuid(m.getSourceGuid())
                .setTargetGuid(m.getTargetGuid()).setRestoreJobId(jobId).setCompleted(true).setError(false)
                .setSessionTimestamp(System.currentTimeMillis()).build()));
        return null;
    }

    /**
     * The children of the asked folders as they were at the time, each with its versions up to then.
     */
    private Message children(PlanAdministrationMessages.GetPlanFileChildrenRequest m) {
        final PlanAdministrationMessages.GetPlanFileChildrenResponse.Builder response = PlanAdministrationMessages.GetPlanFileChildrenResponse.newBuilder()
                .addAllRequestFileIds(m.getFileIdsList());
        final long timestamp = m.getTimestamp() > 0 ? m.getTimestamp() : Long.MAX_VALUE;
        for (PlanAdministrationStructure.PlanFilePair parent : m.getFileIdsList()) {
            for (BackupStructure.FileVersionInfo child : storage.latest(parent.getPlanUid(), timestamp).values()) {
                if (child.getParentFileId().equals(parent.getFileId()) && (m.getIncludeDeleted() || !deleted(child))) {
                    response.addChildren(versionPair(parent.getPlanUid(), child.getFileId(), timestamp));
                }
            }
        }
        return response.build();
    }

    private Message versions(PlanAdministrationMessages.GetPlanFileVersionsRequest m) {
        final PlanAdministrationMessages.GetPlanFileVersionsResponse.Builder response = PlanAdministrationMessages.GetPlanFileVersionsResponse.newBuilder()
                .addAllRequestPlanFiles(m.getPlanFilesList());
        for (PlanAdministrationStructure.PlanFilePair file : m.getPlanFilesList()) {
            response.addFileVersions(versionPair(file.getPlanUid(), file.getFileId(), Long.MAX_VALUE));
        }
        return response.build();
    }

    /**
     * How many folders and files, and how many bytes, are under the file at the time.
     */
    private Message contents(RestoreStructure.FileTreeMetadataQuery query) {
        final long timestamp = query.getTimeStamp() > 0 ? query.getTimeStamp() : Long.MAX_VALUE;
        final Map<ByteString, BackupStructure.FileVersionInfo> latest = storage.latest(query.getPlanUid(), timestamp);
        long dirs = 0;
        long files = 0;
        long bytes = 0;
        for (BackupStructure.FileVersionInfo v : latest.values()) {
            if (!deleted(v) && !v.getFileId().equals(query.getFileId()) && under(v.getFileId(), Set.of(query.getFileId()), latest)) {
                if ("DIR".equals(v.getFileType())) {
                    dirs++;
                } else {
                    files++;
                    bytes += v.getSourceLength();
                }
            }
        }
        return RestoreMessages.FileTreeMetadataResponse.newBuilder().setFileTreeMetadata(RestoreStructure.FileTreeMetadata.newBuilder()
                .setPlanUid(query.getPlanUid()).setFileId(query.getFileId()).setDirectoryCount(dirs).setFileCount(files)
                .setSizeInBytes(bytes)).build();
    }

    /**
     * The latest versions whose decrypted path (or its last name, for a file-name-only search) matches the pattern, a
     * deletion only when deleted files are asked for: the job is answered, then its results are pushed under the request's id, which is how the agent tells its search.
     */
    private Message search(ProtoWrapper request, ArchiveSearchMessages.CreateSearchArchiveJobRequestMessage m, Storage.Sender sender)
            throws IOException {
        final ArchiveSearchMessages.CreateSearchArchiveJobResponseMessage.Builder response = ArchiveSearchMessages.CreateSearchArchiveJobResponseMessage
                .newBuilder().setRequestId(request.getRequestId()).setSource(m.getSource()).setTarget(m.getTarget());
        final Pattern pattern;
        final BackupCiphers ciphers;
        try {
            pattern = Pattern.compile(m.getRegex(), Pattern.CASE_INSENSITIVE);
            ciphers = new BackupCiphers(storage.dataKey() != null ? storage.dataKey() : ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1)
                    .createArchiveKeyFactory().createWithoutMetadata(m.getDataKey().toByteArray()));
        } catch (RuntimeException e) {
            return response.setError(ArchiveSearchStructure.ArchiveSearchJobErrors.INVALID_REQUEST).build();
        }
        final long planUid = storage.config.planUid;
        final List<ArchiveSearchStructure.SearchArchiveJobFileStats> found = new ArrayList<>();
        for (BackupStructure.FileVersionInfo v : storage.latest(planUid, m.getTimestamp() > 0 ? m.getTimestamp() : Long.MAX_VALUE).values()) {
            final String path;
            try {
                path = new String(ciphers.decrypt(BackupCiphers.CipherCode.fromCode((byte) v.getCipherCode()), v.getEncryptedPath().toByteArray()),
                        StandardCharsets.UTF_8);
            } catch (Exception e) {
                log.warn("Unable to decrypt a path of plan {} with the search's key: {}", planUid, e.toString());
                return response.setError(ArchiveSearchStructure.ArchiveSearchJobErrors.INVALID_REQUEST).build();
            }
            final String name = path.substring(path.lastIndexOf('/') + 1);
            if (pattern.matcher(m.getFileNameOnly() ? name : path).find() && (m.getShowDeleted() || !deleted(v))
                    && (m.getMaxResults() <= 0 || found.size() < m.getMaxResults())) {
                found.add(ArchiveSearchStructure.SearchArchiveJobFileStats.newBuilder().setId(v.getFileId()).setPath(path).setPlanUid(planUid)
                        .setVersion(LegacyStructure.Version.newBuilder().setTimeStamp(v.getVersionTimestamp())
                                .setSourceLastModified(v.getSourceLastModified()).setSourceLength(v.getSourceLength())
                                .setSourceChecksum(v.getSourceChecksumMd5())
                                .setFileType(ByteString.copyFrom(new byte[] { fileTypeByte(v.getFileType()) })))
                        .build());
            }
        }
        final int jobId = ++lastJobId;
        searches.put(jobId, found);
        log.info("Search {} for '{}': {} found", jobId, m.getRegex(), found.size());
        final ProtoWrapper created = ProtoFactory.wrapMessage(response.setJobId(jobId).build());
        created.setRequestId(request.getRequestId());
        sender.send(created);
        sender.send(ProtoFactory.wrapMessage(ArchiveSearchMessages.GetSearchArchiveJobResponseMessage.newBuilder()
                .setRequestId(request.getRequestId()).setSource(m.getSource()).setTarget(m.getTarget()).setJobId(jobId)
                .addAllStats(found).setStatus(ArchiveSearchStructure.SearchArchiveJobStatus.DONE).build()));
        return null;
    }

    /** The stored items of the latest versions, by file id order of the versions. */
    private List<BackupStructure.FileDataItem> lastItems(long planUid, Map<ByteString, BackupStructure.FileVersionInfo> latest) {
        final Map<ByteString, BackupStructure.FileDataItem> items = new HashMap<>();
        for (BackupStructure.FileDataItem item : storage.versions) {
            if (item.getPlanUid() == planUid && latest.get(item.getFileVersionInfo().getFileId()) == item.getFileVersionInfo()) {
                items.put(item.getFileVersionInfo().getFileId(), item);
            }
        }
        return new ArrayList<>(items.values());
    }

    /** True for the version the V3 engine sends when a file is gone: its MD5 is the service's deletion mark. */
    private static boolean deleted(BackupStructure.FileVersionInfo v) {
        return Version.DELETED.equals(new MD5Value(v.getSourceChecksumMd5().toByteArray()));
    }

    /** True when the file or one of its folders is chosen. */
    private static boolean under(ByteString fileId, Set<ByteString> chosen, Map<ByteString, BackupStructure.FileVersionInfo> latest) {
        ByteString id = fileId;
        for (int i = 0; id != null && i < 512; i++) {
            if (chosen.contains(id)) {
                return true;
            }
            final BackupStructure.FileVersionInfo v = latest.get(id);
            id = v == null ? null : v.getParentFileId();
        }
        return false;
    }

    private static int depth(ByteString fileId, Map<ByteString, BackupStructure.FileVersionInfo> latest) {
        int depth = 0;
        for (BackupStructure.FileVersionInfo v = latest.get(fileId); v != null && depth < 512; v = latest.get(v.getParentFileId())) {
            depth++;
        }
        return depth;
    }

    /** A file with all its versions up to the time, oldest first. */
    private PlanAdministrationStructure.PlanFileVersionPair versionPair(long planUid, ByteString fileId, long timestamp) {
        final PlanAdministrationStructure.PlanFileVersionPair.Builder pair = PlanAdministrationStructure.PlanFileVersionPair.newBuilder()
                .setPlanFilePair(PlanAdministrationStructure.PlanFilePair.newBuilder().setPlanUid(planUid).setFileId(fileId));
        for (BackupStructure.FileDataItem item : storage.versions) {
            final BackupStructure.FileVersionInfo v = item.getFileVersionInfo();
            if (item.getPlanUid() == planUid && v.getFileId().equals(fileId) && v.getVersionTimestamp() <= timestamp) {
                pair.addPlanFiles(planFileVersion(planUid, v));
            }
        }
        return pair.build();
    }

    private static PlanAdministrationStructure.PlanFileVersion planFileVersion(long planUid, BackupStructure.FileVersionInfo v) {
        return PlanAdministrationStructure.PlanFileVersion.newBuilder()
                .setPlanFile(PlanAdministrationStructure.PlanFile.newBuilder().setPlanUid(planUid).setFileId(v.getFileId())
                        .setParentFileId(v.getParentFileId()).setEncryptionCipherCode(v.getCipherCode()).setEncryptedFilePath(v.getEncryptedPath()))
                .setVersion(PlanAdministrationStructure.Version.newBuilder().setVersionTimestamp(v.getVersionTimestamp())
                        .setSourceLastModified(v.getSourceLastModified()).setSourceLength(v.getSourceLength())
                        .setSourceChecksumMd5(v.getSourceChecksumMd5()).setFileType(fileType(v.getFileType())))
                .build();
    }

    private static PlanAdministrationStructure.FileType fileType(String name) {
        try {
            return PlanAdministrationStructure.FileType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlanAdministrationStructure.FileType.UNKNOWN;
        }
    }

    private static byte fileTypeByte(String name) {
        return FileType.toByte(FileType.fromProto(fileType(name)));
    }
}
