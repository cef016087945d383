package com.renrilin.engine.v3.dataextraction;

import static com.google.common.base.Preconditions.checkNotNull;

import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.backup.util.RabinBlockHandler;
import com.renrilin.backup.util.RabinBlockHandlerException;
import com.renrilin.backup.util.RabinFileBlockBuilder.RabinBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.dataextraction.BlockDataTransformResult;
import com.renrilin.dataextraction.BlockDataTransformer;
import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.dataextraction.DataChecksummer;
import com.renrilin.dataextraction.DataEncryptionResult;
import com.renrilin.dataextraction.DataEncryptor;
import com.renrilin.engine.v3.dataextraction.AFileExtractor.FileProcessorException;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.BackupSessionActiveStats;
import com.renrilin.engine.v3.fileprocessing.BlockData;
import com.renrilin.engine.v3.fileprocessing.FileData;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.ControlException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Each DataExtractor encapsulates the logic for extracting data from a single file and handing the resulting blocks
 * and file data to the file processing delegate.
 */
public class DataExtractor implements IDataExtractor {
    private static final Logger log = LoggerFactory.getLogger(DataExtractor.class, "V3E::");

    /**
     * One encryptor instance is shared by every extractor.
     */
    private static final DataEncryptor DATA_ENCRYPTOR = new DataEncryptor();

    final File file;
    final FileType fileType;
    final boolean isExcluded;
    final boolean existsOnDisk;

    final IMetadataServices metadataServices;
    final FileUtilityService fileUtility;
    final IFileProcessingDelegate fileProcessingDelegate;
    final DataExtractionStats extractionStats;
    final PlanArchiveSpec planArchiveSpec;

    final boolean shouldGetEncryptedPath;
    final boolean shouldExtractBlockData;
    final DataExtractionContext dataExtractionContext;

    /**
     * Uses the MetadataServices singleton; the package-private constructor takes any
     * IMetadataServices.
     */
    public DataExtractor(final File file, final FileType fileType, final boolean isExcluded,
            final boolean existsOnDisk, final DataExtractionContext dataExtractionContext) {
        this(file, fileType, isExcluded, existsOnDisk, MetadataServices.getInstance(), dataExtractionContext);
    }

    /**
     * file and fileType must not be null. The boolean flags are read from the context once, here.
     */
    DataExtractor(final File file, final FileType fileType, final boolean isExcluded, final boolean existsOnDisk,
            final IMetadataServices metadataServices, final DataExtractionContext dataExtractionContext) {
        this.file = checkNotNull(file);
        this.fileType = checkNotNull(fileType);
        this.isExcluded = isExcluded;
        this.existsOnDisk = existsOnDisk;

        this.fileUtility = dataExtractionContext.getFileUtilityService();
        this.metadataServices = metadataServices;

        this.extractionStats = dataExtractionContext.getDataExtractionStats();
        this.fileProcessingDelegate = dataExtractionContext.getFileProcessingDelegate();

        this.planArchiveSpec = dataExtractionContext.getPlanArchiveSpec();
        this.shouldExtractBlockData = dataExtractionContext.shouldExtractBlockData();
        this.shouldGetEncryptedPath = dataExtractionContext.shouldGetEncryptedPath();

        this.dataExtractionContext = dataExtractionContext;
    }

    /**
     * Steps run in a fixed order: encrypt the path, detect a case change, build the metadata
     * block, run the type-specific extractor, hand over the metadata block, then hand over the
     * FileData. The first failing result is returned, and nothing after it is handed to the
     * delegate.
     */
    @Override
    public DataPipeResult extract(final PlanUid planUid, final BackupSessionActiveStats activeStats) {
        log.debug("Extracting data for {}='{}' (fileExists={}, isExcluded={})", this.fileType, this.file,
                this.existsOnDisk, this.isExcluded);
        final Stopwatch sw = new Stopwatch();

        final String filePath = this.file.getAbsolutePath();
        final CipherCode cipherCode = this.planArchiveSpec.getCipherCode();

        byte[] encryptedPath = null;
        MD5Value srcBlocksChecksum = null;
        boolean caseMismatch = false;

        if (this.shouldGetEncryptedPath) {
            encryptedPath = getEncryptedPath();
        }

        // Stops before any block reaches the delegate when a required encrypted path could not be
        // made.
        if (encryptedPath == null && this.shouldGetEncryptedPath) {
            log.info("Unable to extract file={}, missing encryptedPath", this.file);
            return DataPipeResult.APPLICATION_ERROR;
        }

        // If we are not backing this file up, we want to follow the delete protocol.
        // It's possible, however, that in the 'dont backup' case, we were given a
        // file that exists but was incorrectly cased and the intent was to follow the
        // case change protocol. This situation shows up as a file that "exists" but
        // it's path is different from the one we were given.
        if (this.existsOnDisk && !this.isExcluded) {
            // The normalized on-disk path is compared with the absolute path. A difference of case
            // only makes the file a delete. Any other difference is just logged, and extraction
            // goes on as normal.
            final String pathOnDisk = this.fileUtility.getNormalizedPath(this.file, this.fileType.isDirectory());
            if (!pathOnDisk.equals(filePath)) {
                if (pathOnDisk.equalsIgnoreCase(filePath)) {
                    log.debug("Skipping data extraction due to a case change pathOnDisk={}, filePath={}", pathOnDisk,
                            filePath);
                    caseMismatch = true;
                } else {
                    log.warn("Path on disk unexpectedly differs by more than just case. pathOnDisk={}, filePath={}",
                            pathOnDisk, filePath);
                }
            }
        }

        // Metadata is only read for files being backed up. A delete gets null metadata and so
        // never gets a metadata block.
        final boolean treatAsDeletedFile = !this.existsOnDisk || this.isExcluded || caseMismatch;
        final AMetadata metadata = (treatAsDeletedFile) ? null : this.metadataServices.getMetadata(this.file);
        final BlockDataTransformResult fileMetadataBlockResult;
        // UNSUCCESSFUL also marks "no metadata block". Both later isSuccessful checks depend on
        // it.
        if (!treatAsDeletedFile && this.shouldExtractBlockData) {
            fileMetadataBlockResult = extractFileMetadataBlock(this.file, this.planArchiveSpec, metadata);
        } else {
            fileMetadataBlockResult = BlockDataTransformResult.UNSUCCESSFUL;
        }

        // This is the meat of the file data extraction (whether it needs to pull out blocks, be a directory, or any
        // other type of file).
        final ProcessedFile processedFile;
        try {
            // The file is missing, excluded or differently cased on disk, so it is processed as a delete
            if (treatAsDeletedFile) {
                final DeletedFileExtractor deletedFileExtractor = new DeletedFileExtractor();
                processedFile = deletedFileExtractor.processFile(this.file, this.fileType, null, this.isExcluded);
                this.extractionStats.onDeleteProcessed();
            }
            // File is a Directory
            else if (this.fileType == FileType.DIR) {
                final DirectoryExtractor directoryExtractor = new DirectoryExtractor(this.fileUtility,
                        this.planArchiveSpec);
                processedFile = directoryExtractor.processFile(this.file, this.fileType, metadata, this.isExcluded);
                this.extractionStats.onDirectoryProcessed();
            }
            // File is a Symlink
            else if (this.fileType == FileType.SYMLINK) {
                final SymlinkExtractor symlinkExtractor = new SymlinkExtractor(this.fileUtility, this.planArchiveSpec,
                        this.fileProcessingDelegate);
                processedFile = symlinkExtractor.processFile(this.file, this.fileType, metadata, this.isExcluded);
                // This checksum comes from the symlink extractor, not from a rabin handler.
                srcBlocksChecksum = symlinkExtractor.getSourceBlocksChecksum();
                this.extractionStats.onFileProcessed();
            }
            // File is a placeholder for a real file locally: offline to an online SAN or to "the cloud"
            else if (this.fileType.isOfflineFile()) {
                final OfflineFileExtractor offlineExtractor = new OfflineFileExtractor(this.fileUtility);
                processedFile = offlineExtractor.processFile(this.file, this.fileType, metadata, this.isExcluded);
                this.extractionStats.onFileProcessed();
            }
            // Special files are not supported and are not extracted
            else if (this.fileType.isSpecialFile()) {
                log.debug("Not extracting unsupported special file={}", this.file);
                // Returns before any metadata block or FileData is handed over, and no stats are
                // counted.
                return DataPipeResult.FILE_ERROR;
            }
            // Everything that falls through to this point is a "normal file", with content
            else {
                // A new handler per file keeps the running MD5 to this file's blocks only.
                final DataExtractorRabinBlockHandler fileBlockHandler = new DataExtractorRabinBlockHandler();
                final NormalFileExtractor normalFileExtractor = new NormalFileExtractor(fileBlockHandler, planUid,
                        this.dataExtractionContext);

                processedFile = normalFileExtractor.processFile(this.file, this.fileType, metadata, this.isExcluded,
                        activeStats);

                // Read only after processFile returns, so the digest covers every block handed
                // over.
                srcBlocksChecksum = fileBlockHandler.getSourceBlocksChecksum();
                this.extractionStats.onFileProcessed();
            }
        } catch (final FileProcessorException e) {
            // The specific catches must stay ahead of the generic Exception catch. Otherwise they
            // would all report APPLICATION_ERROR.
            return e.getResult();
        } catch (final ControlException e) {
            log.info("DataExtraction interrupted for file={}, {}", this.file, e.getMessage());
            return DataPipeResult.APPLICATION_ERROR;
        } catch (final DataExtractorRabinBlockHandlerException e) {
            log.info("BlockExtraction was unsuccessful for file={}, dataPipeResult={}, {}", this.file,
                    e.dataPipeResult, e.getMessage());
            return e.dataPipeResult;
        } catch (final IOException e) {
            log.infoWithDebugStack("BlockExtraction was unsuccessful for file={}, {}", e, this.file, e.getMessage());
            return DataPipeResult.FILE_ERROR;
        } catch (final Exception e) {
            // This is an ideal place to watch for unanticipated errors that happen during extraction and indicate that
            // the extractor or code should be modified to eliminate the unanticipated error cases.
            log.warn("BlockExtraction error for file={}", this.file, e);
            return DataPipeResult.APPLICATION_ERROR;
        }

        // Handle the file metadata block, if we have one
        if (fileMetadataBlockResult.isSuccessful()) {
            // store the result as BlockData in the pipe
            final BlockData fileMetadataBlockInfo = new BlockData.Builder()
                    .sourceBlock(fileMetadataBlockResult.getSourceBlockData())
                    .sourceChecksum(fileMetadataBlockResult.getSourceChecksum())
                    .sourceLength(fileMetadataBlockResult.getSourceLength())
                    .transformedBlock(fileMetadataBlockResult.getTransformedBlockData())
                    .transformedLength(fileMetadataBlockResult.getTransformedBlockDataLength())
                    .transformedChecksum(fileMetadataBlockResult.getTransformedBlockDataChecksum()).isMetadata(true)
                    .isDeduplicated(false).cipherCode(cipherCode)
                    .compressionCode(fileMetadataBlockResult.getCompressionCode()).build();

            // Hand the single metadata block to the delegate.
            final DataPipeResult result = this.fileProcessingDelegate.handleBlockData(fileMetadataBlockInfo);

            // On failure the FileData is never handed over, although the content blocks already
            // were.
            if (!result.isSuccess()) {
                log.info("Metadata block handling failed. {}, result={}", fileMetadataBlockInfo, result);
                return result;
            }

            log.trace("Handled metadata: {}", fileMetadataBlockInfo);
        }

        // encryptedPath is null when no encrypted path was requested. srcBlocksChecksum is null
        // for deletes, directories and offline files.
        final FileData.Builder fileDataBuilder = new FileData.Builder().filePath(filePath).fileType(this.fileType)
                .cipherCode(cipherCode).encryptedPath(encryptedPath).processedFile(processedFile)
                .srcBlocksChecksum(srcBlocksChecksum);

        // Set only when the metadata block was handed to the delegate, so the FileData matches
        // that block.
        if (fileMetadataBlockResult.isSuccessful()) {
            fileDataBuilder.fileMetadataBlockChecksum(fileMetadataBlockResult.getSourceChecksum());
            fileDataBuilder.fileMetadataBlockLength(fileMetadataBlockResult.getSourceLength());
        }

        final FileData fileData = fileDataBuilder.build();

        log.debug("Finished extraction for {}='{}', ms={}", this.fileType, this.file, sw.getElapsed());

        // After the earlier steps succeed, extract returns the delegate's result for the FileData.
        return this.fileProcessingDelegate.handleFileData(fileData);
    }

    /**
     * Returns UNSUCCESSFUL when metadata is null, or when flattening returns null or throws.
     * Otherwise it returns the transform result, which may itself be unsuccessful.
     */
    private BlockDataTransformResult extractFileMetadataBlock(final File file, final PlanArchiveSpec planArchiveSpec,
            final AMetadata metadata) {
        if (metadata == null) { return BlockDataTransformResult.UNSUCCESSFUL; }

        byte[] fileMetadataBlock;
        try {
            fileMetadataBlock = this.metadataServices.flattenMetadata(metadata);
            if (fileMetadataBlock == null) { return BlockDataTransformResult.UNSUCCESSFUL; }
        } catch (final IOException e) {
            // If we failed to get the file metadata block, just report that fact and stop.
            log.warn("Failed to get metadata for file={}", file, e);
            return BlockDataTransformResult.UNSUCCESSFUL;
        }

        return BlockDataTransformer.transform(ByteBuffer.wrap(fileMetadataBlock), planArchiveSpec);
    }

    /**
     * Returns null on failure. extract turns that into APPLICATION_ERROR.
     */
    private byte[] getEncryptedPath() {
        // encrypt the path
        final DataEncryptionResult pathEncryptionResult = encryptFilePath();

        if (!pathEncryptionResult.isSuccessful()) {
            log.error("Encrypting the file's path was unsuccessful");
            return null;
        }

        return pathEncryptionResult.getEncryptedData();
    }

    /**
     * Package-private and non-static, so a subclass in this package can replace the path
     * encryption.
     */
    DataEncryptionResult encryptFilePath() {
        return DATA_ENCRYPTOR.encryptFilePath(this.file, this.planArchiveSpec);
    }

    /**
     * Inner class using the outer spec, delegate and stats. For each block it copies, checksums,
     * hands the block to the delegate and then folds the block's MD5 into a running digest, in
     * block order.
     */
    class DataExtractorRabinBlockHandler implements RabinBlockHandler {
        final MD5Digest md5Digest;

        public DataExtractorRabinBlockHandler() {
            this.md5Digest = new MD5Digest();
        }

        @Override
        public void handleBlock(final RabinBlock rabinBlock) throws RabinBlockHandlerException {
            BlockData fileBlockInfo;

            try {
                // Ensure that we've got our own copy of the block data that
                // we can safely use elsewhere before we release the block.
                final ByteBuffer blockCopy = cloneByteBuffer(rabinBlock.getBlockData());

                final DataChecksumResult sourceChecksumResult = DataChecksummer.sourceBlockChecksum(blockCopy,
                        planArchiveSpec);

                if (!sourceChecksumResult.isSuccessful()) {
                    log.warn("Failed to checksum rabin block");
                    // A checksum failure is reported as FILE_ERROR through extract.
                    throw new DataExtractorRabinBlockHandlerException(DataPipeResult.FILE_ERROR);
                }

                // The copy starts at position 0, so remaining() is the full block length. Cipher
                // and compression codes are not set for content blocks here.
                fileBlockInfo = new BlockData.Builder().sourceBlock(blockCopy).sourceLength(blockCopy.remaining())
                        .sourceChecksum(sourceChecksumResult.getMd5()).isMetadata(false).isDeduplicated(false).build();

                final DataPipeResult result = fileProcessingDelegate.handleBlockData(fileBlockInfo);

                if (!result.isSuccess()) { throw new DataExtractorRabinBlockHandlerException(result); }

                // Only blocks the delegate accepted reach the digest.
                md5Digest.update(fileBlockInfo.getSourceChecksum().getArray());

                // Counts one block and its source length.
                extractionStats.onBytesProcessed(1, fileBlockInfo.getSourceLength());

                log.trace("Handled block: {}", fileBlockInfo);
            } finally {
                // The block is released on every path, including thrown ones. That is why the data
                // is copied first: the copy stays usable afterwards.
                if (rabinBlock != null) {
                    rabinBlock.releaseBlock();
                }
            }
        }

        /**
         * Call after all blocks are handled. It returns the MD5 over the concatenated per-block
         * MD5 values.
         */
        public MD5Value getSourceBlocksChecksum() {
            return this.md5Digest.digest();
        }
    }

    /**
     * Carries the DataPipeResult of a failed block handling out of the rabin block handler.
     */
    static class DataExtractorRabinBlockHandlerException extends RabinBlockHandlerException {
        private static final long serialVersionUID = 2391013742525681797L;
        final DataPipeResult dataPipeResult;

        public DataExtractorRabinBlockHandlerException(final DataPipeResult dataPipeResult) {
            super();
            this.dataPipeResult = dataPipeResult;
        }
    }

    /**
     * Copies only the bytes between position and limit, read through a read-only duplicate, so the
     * original's position is untouched. For example, position 10 and limit 50 give a 40-byte
     * clone.
     */
    private static ByteBuffer cloneByteBuffer(final ByteBuffer original) {
        // This is a non-view clone. We do not want
        // the clone to track a position marker on the
        // original buffer.
        final ByteBuffer clone = ByteBuffer.allocate(original.remaining());

        // read-only buffer to work with
        final ByteBuffer origReadOnly = original.asReadOnlyBuffer();

        // copy the contents and prepare for reading
        clone.put(origReadOnly);
        // After put the position is 40. flip sets limit 40 and position 0, so readers start at the
        // first byte.
        clone.flip();

        return clone;
    }
}
