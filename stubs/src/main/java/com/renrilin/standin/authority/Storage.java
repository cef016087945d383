// Authority server stand-in: the plan's storage destination, playing the V3 backup server: it keeps the blocks and file versions it is sent.
package com.renrilin.standin.authority;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.protos.shared.v3.BackupConnectMessages;
import com.renrilin.protos.shared.v3.BackupMessages;
import com.renrilin.protos.shared.v3.BackupReadyMessages;
import com.renrilin.protos.shared.v3.BackupStructure;
import com.renrilin.protos.shared.v3.ValidationMessages;
import com.renrilin.protos.shared.v3.ValidationStructure;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The archive of the config's plan lives in the folder "storage" beside the state file: blocks/&lt;source checksum&gt;
 * holds each block as it was sent (a TransportBlock, still encrypted with the data key of the agent), versions
 * the file versions in the order they came (each a FileDataItem naming its blocks without their data), chain the
 * tail of the file chain (MD5 over the previous tail and each file id, as the agent keeps its own). The answers to
 * restore, browsing and search come from {@link StorageQueries}.
 */
final class Storage {

    private static final Logger log = LoggerFactory.getLogger(Storage.class);


    /** Sends a message on the connection the request came from. */
    interface Sender {
        void send(IMessage message) throws IOException;
    }

    final AuthorityConfig config;
    private final AuthorityState state;
    final Path blocks;
    private final Path versionsFile;
    private final Path chainFile;
    /** Every file version stored, oldest first. */
    final List<BackupStructure.FileDataItem> versions = new ArrayList<>();
    /** The blocks of the transactions not completed yet, by transaction id. */
    private final Map<Long, List<BackupStructure.TransportBlock>> pending = new LinkedHashMap<>();
    private byte[] chainTail;
    private final StorageQueries queries;

    Storage(AuthorityConfig config, AuthorityState state) throws IOException {
        this.config = config;
        this.state = state;
        final Path folder = config.stateFile.toAbsolutePath().resolveSibling("storage");
        blocks = Files.createDirectories(folder.resolve("blocks"));
        versionsFile = folder.resolve("versions");
        chainFile = folder.resolve("chain");
        if (Files.exists(versionsFile)) {
            try (InputStream in = Files.newInputStream(versionsFile)) {
                BackupStructure.FileDataItem item;
                while ((item = BackupStructure.FileDataItem.parseDelimitedFrom(in)) != null) {
                    versions.add(item);
                }
            }
        }
        chainTail = Files.exists(chainFile) ? Files.readAllBytes(chainFile) : null;
        queries = new StorageQueries(this);
        log.info("Storage in {}: {} file versions", folder, versions.size());
    }

    /**
     * The answer to a V3 backup message, or null when it has none or was answered through the sender.
     */
    synchronized Message answer(ProtoWrapper request, Sender sender) {
        try {
            return answerOrThrow(request, sender);
        } catch (IOException e) {
            log.warn("Storage failed to answer {}", request.getMessage().getDescriptorForType().getName(), e);
            return null;
        }
    }

    private Message answerOrThrow(ProtoWrapper request, Sender sender) throws IOException {
        return switch (request.getMessage()) {
            case BackupConnectMessages.BackupClientV3ConnectMessage m -> connect(request, m, sender);
            case BackupMessages.BackupClientV3FileDataMessage m -> store(m);
            case BackupMessages.BackupClientV3StartedMessage m -> logged(m);
            case BackupMessages.BackupClientV3StoppedMessage m -> logged(m);
            case BackupMessages.BackupClientV3UsageStatsMessage m -> null;
            case BackupMessages.BackupClientV3DataKeyChangedMessage m -> logged(m);
            case ValidationMessages.SyncDataKeyPropertiesRequestMessage m -> ValidationMessages.SyncDataKeyPropertiesResponseMessage.getDefaultInstance();
            case ValidationMessages.ValidationSyncRequestMessage m -> ValidationMessages.ValidationSyncResponseMessage.getDefaultInstance();
            case ValidationMessages.StartValidationRequestMessage m -> startValidation(m);
            case ValidationMessages.CompleteValidationRequestMessage m -> ValidationMessages.CompleteValidationResponseMessage.getDefaultInstance();
            case ValidationMessages.FileChainClearRequestMessage m -> clearChain();
            case ValidationMessages.BlockContainmentCheckRequestMessage m -> containment(m);
            case ValidationMessages.MaintRemovedItemsRetrieveRequestMessage m ->
                    ValidationMessages.MaintRemovedItemsRetrieveResponseMessage.newBuilder().setComplete(true).build();
            case ValidationMessages.MaintRemovedItemsClearRequest m -> ValidationMessages.MaintRemovedItemsClearResponse.getDefaultInstance();
            case ValidationMessages.SentBlockChecksumsRequestMessage m -> sentBlocks();
            case ValidationMessages.LatestFileVersionsRequestMessage m -> latestVersions(m);
            case ValidationMessages.DeletedFilesRequestMessage m -> ValidationMessages.DeletedFilesResponseMessage.newBuilder().setComplete(true).build();
            case ValidationMessages.StartArchiveMaintenanceMessage m -> logged(m);
            default -> queries.answer(request, sender);
        };
    }

    /**
     * The connect is answered, then the destination says it is ready.
     */
    static Message connect(ProtoWrapper request, BackupConnectMessages.BackupClientV3ConnectMessage m, Sender sender) throws IOException {
        final ProtoWrapper response = ProtoFactory.wrapMessage(BackupConnectMessages.BackupClientV3ConnectResponseMessage.newBuilder()
                .setSourceGuid(m.getSourceGuid()).setTargetGuid(m.getTargetGuid()).build());
        response.setRequestId(request.getRequestId());
        sender.send(response);
        sender.send(ProtoFactory.wrapMessage(BackupReadyMessages.BackupServerV3ReadyMessage.newBuilder()
                .setSourceGuid(m.getSourceGuid()).setTargetGuid(m.getTargetGuid()).build()));
        log.info("Backup client {} connected to {}", m.getSourceGuid(), m.getTargetGuid());
        return null;
    }

    private Message logged(Message m) {
        log.info("Storage got {}: {}", m.getDescriptorForType().getName(), m.toString().replace('\n', ' '));
        return null;
    }

    /**
     * Blocks with data are kept under their source checksum; a deduplicated one names a block kept before. A
     * transaction's file version completes it: the version is kept with the list of its blocks.
     */
    private Message store(BackupMessages.BackupClientV3FileDataMessage m) throws IOException {
        for (BackupStructure.FileDataItem item : m.getFileDataItemsList()) {
            final List<BackupStructure.TransportBlock> txBlocks = pending.computeIfAbsent(item.getTxId(), tx -> new ArrayList<>());
            for (BackupStructure.TransportBlock block : item.getTransportBlocksList()) {
                final Path file = blocks.resolve(hex(block.getSourceChecksum()));
                if (block.hasBlockData() && !Files.exists(file)) {
                    Files.write(file, block.toByteArray());
                }
                txBlocks.add(block.toBuilder().clearBlockData().build());
            }
            if (item.hasFileVersionInfo()) {
                pending.remove(item.getTxId());
                final BackupStructure.FileDataItem version = BackupStructure.FileDataItem.newBuilder().setPlanUid(item.getPlanUid())
                        .setTxId(item.getTxId()).setFileVersionInfo(item.getFileVersionInfo()).addAllTransportBlocks(txBlocks).build();
                try (OutputStream out = Files.newOutputStream(versionsFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    version.writeDelimitedTo(out);
                }
                versions.add(version);
                chainTail = md5(chainTail, version.getFileVersionInfo().getFileId().toByteArray());
                Files.write(chainFile, chainTail);
            }
        }
        return null;
    }

    private Message startValidation(ValidationMessages.StartValidationRequestMessage m) throws IOException {
        final ValidationMessages.StartValidationResponseMessage.Builder response = ValidationMessages.StartValidationResponseMessage.newBuilder()
                .setForceRecovery(false).setArchiveBytes(archiveBytes());
        if (chainTail != null) {
            response.setServerFileChainTail(ByteString.copyFrom(chainTail));
        }
        return response.build();
    }

    private Message clearChain() throws IOException {
        chainTail = null;
        Files.deleteIfExists(chainFile);
        return ValidationMessages.FileChainClearResponseMessage.getDefaultInstance();
    }

    private Message containment(ValidationMessages.BlockContainmentCheckRequestMessage m) {
        final ValidationMessages.BlockContainmentCheckResponseMessage.Builder response = ValidationMessages.BlockContainmentCheckResponseMessage.newBuilder();
        for (ValidationStructure.MinimalBlockInfo block : m.getBlockChecksumsList()) {
            if (!Files.exists(blocks.resolve(hex(block.getSrcBlockChecksum())))) {
                response.addMissingBlockChecksums(block);
            }
        }
        return response.build();
    }

    private Message sentBlocks() throws IOException {
        final ValidationMessages.SentBlockChecksumsResponseMessage.Builder response = ValidationMessages.SentBlockChecksumsResponseMessage.newBuilder()
                .setComplete(true);
        try (var files = Files.list(blocks)) {
            files.forEach(f -> response.addBlockChecksums(ValidationStructure.MinimalBlockInfo.newBuilder()
                    .setSrcBlockChecksum(ByteString.copyFrom(HexFormat.of().parseHex(f.getFileName().toString())))));
        }
        return response.build();
    }

    /**
     * The latest version of every file of the plan, in one page.
     */
    private Message latestVersions(ValidationMessages.LatestFileVersionsRequestMessage m) {
        final ValidationMessages.LatestFileVersionsResponseMessage.Builder response = ValidationMessages.LatestFileVersionsResponseMessage.newBuilder()
                .setComplete(true);
        for (BackupStructure.FileVersionInfo v : latest(m.getPlanUid()).values()) {
            response.addFileVersions(ValidationStructure.RecoveryFileVersionInfo.newBuilder().setFileId(v.getFileId())
                    .setEncryptedPath(v.getEncryptedPath()).setSourceLastMod(v.getSourceLastModified()).setSourceLength(v.getSourceLength())
                    .setSourceFileType(v.getFileType()));
        }
        return response.build();
    }

    /**
     * The latest version of each file of the plan at or before the time (Long.MAX_VALUE: now), by file id.
     */
    Map<ByteString, BackupStructure.FileVersionInfo> latest(long planUid, long timestamp) {
        final Map<ByteString, BackupStructure.FileVersionInfo> latest = new LinkedHashMap<>();
        for (BackupStructure.FileDataItem item : versions) {
            final BackupStructure.FileVersionInfo v = item.getFileVersionInfo();
            if (item.getPlanUid() == planUid && v.getVersionTimestamp() <= timestamp) {
                latest.put(v.getFileId(), v);
            }
        }
        return latest;
    }

    Map<ByteString, BackupStructure.FileVersionInfo> latest(long planUid) {
        return latest(planUid, Long.MAX_VALUE);
    }

    /** The user's data key the stand-in issued, the one the agent encrypts paths and blocks with; null before sign-in. */
    IArchiveKey dataKey() {
        return state.dataKey;
    }

    /** The stored block of this source checksum, with its data. */
    BackupStructure.TransportBlock block(ByteString sourceChecksum) throws IOException {
        return BackupStructure.TransportBlock.parseFrom(Files.readAllBytes(blocks.resolve(hex(sourceChecksum))));
    }

    private long archiveBytes() throws IOException {
        try (var files = Files.list(blocks)) {
            return files.mapToLong(f -> f.toFile().length()).sum();
        }
    }

    static String hex(ByteString bytes) {
        return HexFormat.of().formatHex(bytes.toByteArray());
    }

    private static byte[] md5(byte[] previous, byte[] fileId) {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            if (previous != null) {
                md5.update(previous);
            }
            md5.update(fileId);
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
