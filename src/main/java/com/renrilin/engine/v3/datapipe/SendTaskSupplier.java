/*
 * Turns block and file data coming out of file processing into BlockSendTask and FileSendTask
 * objects and queues them on the SendTaskHandler. Each handler returns SUCCESS if the queue
 * accepts the task and APPLICATION_ERROR if it does not. For a file it builds a FileVersionInfo
 * from the processed file's checksums, length and modification time. It resolves the file and
 * parent ids within the transaction's plan and logs a warning for each inconsistent combination.
 * It then registers a listener on the shared transaction that writes the file to the backup files
 * log once that transaction completes.
 */
package com.renrilin.engine.v3.datapipe;

import com.ixlatra.service.backup.BackupFilesLogger;
import com.renrilin.backup.manifest.Version;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.datapipe.BackupDataPipeTransaction.BackupDataPipeTxnListener;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileprocessing.BlockData;
import com.renrilin.engine.v3.fileprocessing.FileData;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.engine.v3.messages.BlockSendTask;
import com.renrilin.engine.v3.messages.FileSendTask;
import com.renrilin.engine.v3.messages.FileVersionInfo;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.engine.v3.messages.TransportBlockInfo;
import com.renrilin.engine.v3.messages.TransportBlockMetadata;
import com.renrilin.engine.v3.send.SendTaskHandler;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.transport.FileType;

import java.util.Objects;

/**
 * Translates a pre-processed FileData to a SendTask and adds to the SendQueue.
 */
public class SendTaskSupplier implements IFileProcessingDelegate {

    private static final Logger log = LoggerFactory.getLogger(SendTaskSupplier.class, "V3E::");

    private final SendTaskHandler sendTaskHandler;
    /**
     * Shared by every task and listener this supplier creates; its session id also supplies the
     * plan uid used to build file ids.
     */
    private final BackupDataPipeTransaction txn;
    private final String userUid;
    /**
     * Consulted only to find the owning file of a resource-fork file.
     */
    private final IMetadataServices metadataServices;

    /**
     * 32 bytes, each 0xFF. verifyFileVersionInfo treats a SHA-256 equal to this as the deleted
     * marker; it is an instance value, distinct from SHA256Value.DELETED used as the fallback in
     * handleFileData.
     */
    private final SHA256Value DELETED = new SHA256Value(
            new byte[]{
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
            });

    /**
     * Reference checksum used only by verifyFileVersionInfo: a zero-length FILE is expected to
     * carry this or DELETED, and a non-zero-length FILE neither.
     */
    private final SHA256Value EMPTY = new SHA256Value(
            new byte[]{
                    (byte) 0xE3, (byte) 0xB0, (byte) 0xC4, 0x42, (byte) 0x98, (byte) 0xFC,
                    0x1C, 0x14, (byte) 0x9A, (byte) 0xFB, (byte) 0xF4,
                    (byte) 0xC8, (byte) 0x99, 0x6F, (byte) 0xB9, 0x24, 0x27, (byte) 0xAE, 0x41, (byte) 0xE4,
                    0x64, (byte) 0x9B, (byte) 0x93, 0x4C, (byte) 0xA4,
                    (byte) 0x95, (byte) 0x99, 0x1B, 0x78, 0x52, (byte) 0xB8, 0x55
            });

    /**
     * Supplies the MetadataServices singleton; the four-argument constructor lets another
     * IMetadataServices be passed in.
     */
    public SendTaskSupplier(SendTaskHandler sendTaskHandler, BackupDataPipeTransaction txn, String userUid) {
        this(sendTaskHandler, txn, userUid, MetadataServices.getInstance());
    }

    public SendTaskSupplier(SendTaskHandler sendTaskHandler,
                            BackupDataPipeTransaction txn,
                            String userUid,
                            IMetadataServices metadataServices) {
        this.sendTaskHandler = sendTaskHandler;
        this.txn = txn;
        this.userUid = userUid;
        this.metadataServices = metadataServices;
    }

    /**
     * Copies the block's cipher and compression codes, its metadata and dedup flags, and both the
     * source and the transformed checksum/length pairs into transport metadata. It pairs that
     * metadata with the transformed bytes and queues one BlockSendTask on the shared transaction.
     */
    @Override
    public DataPipeResult handleBlockData(BlockData blockData) {
        log.trace("Creating BlockSendTask for {}", blockData);

        TransportBlockMetadata blockMetadata = new TransportBlockMetadata.Builder()
                .cipherCode(blockData.getCipherCode())
                .compressionCode(blockData.getCompressionCode())
                .isMetadata(blockData.isMetadata())
                .isDeduplicated(blockData.isDeduplicated())
                .sourceChecksum(blockData.getSourceChecksum())
                .sourceLength(blockData.getSourceLength())
                .transportChecksum(blockData.getTransformedChecksum())
                .transportLength(blockData.getTransformedLength())
                .build();
        TransportBlock transportBlock = new TransportBlock(blockMetadata, blockData.getTransformedBlock().array());

        BlockSendTask task = new BlockSendTask(txn, transportBlock);
        // A false return means the task was not accepted; the block is then reported as
        // APPLICATION_ERROR and nothing else is rolled back here.
        if (!sendTaskHandler.addTask(task)) {
            log.debug("Failed to add task to queue {}", task);
            return DataPipeResult.APPLICATION_ERROR;
        }

        return DataPipeResult.SUCCESS;
    }

    /**
     * Builds one FileVersionInfo per file, checks it, attaches a logging listener to the
     * transaction and queues a FileSendTask. It returns FILE_ERROR when no processed file exists
     * and APPLICATION_ERROR when the queue refuses the task.
     */
    @Override
    public DataPipeResult handleFileData(FileData fileData) {
        // Without a ProcessedFile there are no checksums or length to send, so the file is
        // rejected before any listener or task is created.
        if (fileData.getProcessedFile().isEmpty()) {
            log.warn("Missing processed file in fileData={}", fileData);
            return DataPipeResult.FILE_ERROR;
        }

        ProcessedFile processedFile = fileData.getProcessedFile().get();

        log.trace("Creating FileSendTask for {}", fileData);

        PlanUid planUid = txn.getSessionId().getPlanUid();
        FileId fileId = FileId.getFileId(planUid, fileData.getFilePath());
        // Excluded files are still sent, only flagged for pruning instead of being skipped.
        boolean isMarkedForPruning = processedFile.isExcluded();

        // if this is resource fork, overwrite the parent with the actual parent
        FileId parentFileId;
        // Resource-fork files take their parent from the metadata handler's answer for their path;
        // every other file uses the parent of its own path.
        if (fileData.getFileType().isResourceFile()) {
            String parentFilePath = metadataServices.getHandler().getResourceFileParent(fileData.getFilePath()).getPath();
            parentFileId = FileId.getFileId(planUid, parentFilePath);
        } else {
            parentFileId = FileId.getParentFileId(planUid, fileData.getFilePath());
        }

        // A missing MD5 or SHA-256 falls back to the DELETED markers, and the listener later reads
        // that MD5 fallback as a deletion. The version timestamp is the moment the info is built,
        // not the file's modification time.
        FileVersionInfo.Builder fileVersionInfoBuilder = new FileVersionInfo.Builder()
                .metadataOnly(false)
                .cipherCode(fileData.getCipherCode())
                .encryptedPath(fileData.getEncryptedPath())
                .fileId(fileId)
                .parentFileId(parentFileId)
                .fileType(fileData.getFileType())
                .sourceChecksumMD5(processedFile.getMd5().orElse(Version.DELETED))
                .sourceChecksumSHA256(processedFile.getSha256().orElse(SHA256Value.DELETED))
                .sourceLastModified(processedFile.getLastMod())
                .sourceLength(processedFile.getLength())
                .userUid(userUid)
                .isMarkedForPruning(isMarkedForPruning)
                .versionTimestamp(System.currentTimeMillis());

        // Optional values are set only when present, so the builder is left untouched otherwise.
        if (fileData.getSrcBlocksChecksum().isPresent()) {
            fileVersionInfoBuilder.sourceBlocksChecksum(fileData.getSrcBlocksChecksum().get());
        }

        // The metadata block is described by checksum plus length; the length is read only when a
        // checksum exists.
        if (fileData.getFileMetadataBlockChecksum().isPresent()) {
            TransportBlockInfo transportBlockInfo = new TransportBlockInfo(
                    fileData.getFileMetadataBlockChecksum().get(),
                    fileData.getFileMetadataBlockLength()
            );
            fileVersionInfoBuilder.metadataBlockInfo(transportBlockInfo);
        }

        FileVersionInfo fileVersionInfo = fileVersionInfoBuilder.build();
        log.trace("Created FileVersionInfo {}", fileVersionInfo);

        // Only logs warnings; a failed check never stops the task from being queued.
        verifyFileVersionInfo(fileData.getFilePath(), fileVersionInfo);

        // create a transaction listener specific to the file we're sending.
        txn.addListener(new FileSendTaskTxnListener(fileVersionInfo));

        // The listener is already registered at this point, so it stays on the transaction even if
        // the queue then rejects this task.
        FileSendTask task = new FileSendTask(txn, fileVersionInfo);
        if (!sendTaskHandler.addTask(task)) {
            log.debug("Failed to add task to queue {}", task);
            return DataPipeResult.APPLICATION_ERROR;
        }

        return DataPipeResult.SUCCESS;
    }

    /**
     * Sanity checks on the assembled info, each breach only logged. A DIR should have zero length
     * and no blocks checksum. A FILE of length 0 should carry DELETED or EMPTY, and a longer FILE
     * neither; for example, length 10 with EMPTY warns. A FILE that is not DELETED should have a
     * blocks checksum, and a DELETED version should carry no metadata block info.
     */
    private void verifyFileVersionInfo(String filePath, FileVersionInfo fileVersionInfo) {
        boolean isDeletedChecksum = DELETED.equals(fileVersionInfo.getSourceChecksumSHA256());
        boolean isEmptyFileChecksum = EMPTY.equals(fileVersionInfo.getSourceChecksumSHA256());

        if (FileType.DIR == fileVersionInfo.getFileType()) {
            if (fileVersionInfo.getSourceLength() > 0) {
                log.warn("File info for DIRECTORY specified non-zero length file. filePath={}, fileId={}, length={}",
                        filePath, fileVersionInfo.getFileId(), fileVersionInfo.getSourceLength());
            }
            if (fileVersionInfo.getSourceBlocksChecksum().isPresent()) {
                log.warn("Sending non-null source checksums value for a Directory. filePath={}, fileId={}",
                        filePath, fileVersionInfo.getFileId());
            }
        }

        if (FileType.FILE == fileVersionInfo.getFileType()) {
            if (fileVersionInfo.getSourceLength() == 0) {
                if (!isDeletedChecksum && !isEmptyFileChecksum) {
                    log.warn("File info specified zero length file, received invalid checksum. filePath={}, fileId={}, invalidChecksum={}",
                            filePath, fileVersionInfo.getFileId(), fileVersionInfo.getSourceChecksumSHA256().asHex());
                }
            }
            if (fileVersionInfo.getSourceLength() > 0 && (isDeletedChecksum || isEmptyFileChecksum)) {
                log.warn("File info specified non-zero length file, received invalid checksum. filePath={}, fileId={}, invalidChecksum={}",
                        filePath, fileVersionInfo.getFileId(), fileVersionInfo.getSourceChecksumSHA256().asHex());
            }
            if (fileVersionInfo.getSourceBlocksChecksum().isEmpty() && !isDeletedChecksum) {
                log.warn("File info missing source checksums value. filePath={}, fileId={}",
                        filePath, fileVersionInfo.getFileId());
            }
        }

        if (isDeletedChecksum) {
            if (fileVersionInfo.getMetadataBlockInfo().isPresent()) {
                log.warn("Sending metatdata block info with DELETED checksum. filePath={}, fileId={}",
                        filePath, fileVersionInfo.getFileId());
            }
        }
    }

    /**
     * Logs out details of a file-send once the file transaction is complete.
     */
    private static class FileSendTaskTxnListener implements BackupDataPipeTxnListener {

        /**
         * Captured when the task is built; supplies the file id, checksums and pruning flag for
         * the log entry.
         */
        private final FileVersionInfo fileVersionInfo;

        FileSendTaskTxnListener(FileVersionInfo fileVersionInfo) {
            this.fileVersionInfo = Objects.requireNonNull(fileVersionInfo);
        }

        /**
         * Start and failure are ignored, so a file whose transaction fails gets no log entry.
         */
        @Override
        public void transactionStarted(BackupDataPipeTransaction txn) {

        }

        @Override
        public void transactionFailed(BackupDataPipeTransaction txn, DataPipeResult errorResult) {

        }

        @Override
        public void transactionComplete(BackupDataPipeTransaction txn) {

            Objects.requireNonNull(txn);

            // The byte count comes from the transaction's file activity event, not from the
            // version info's source length.
            long numBytes = txn.getFileActivityEvent().getLength();

            FileActivityEvent event = txn.getFileActivityEvent();

            // Deletion is recognised by the Version.DELETED fallback that handleFileData puts in
            // place when the processed file had no MD5.
            boolean isDeleted = fileVersionInfo.getSourceChecksumMD5().equals(Version.DELETED);

            // Records the data and metadata bytes the transaction's stats counted as sent to the
            // server, alongside the file's identity and pruning flag.
            BackupFilesLogger.logFile(txn.getSessionId(), fileVersionInfo.getFileId(), fileVersionInfo.getSourceChecksumSHA256(),
                    event.getFileType(), event.getFilePath(), numBytes, txn.getStats().getNumDataBytesSentToServer(),
                    txn.getStats().getNumMetadataBytesSentToServer(), isDeleted, fileVersionInfo.getIsMarkedForPruning());
        }

    }
}
