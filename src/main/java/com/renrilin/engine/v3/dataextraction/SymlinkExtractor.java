/*
 * Backs up a symbolic link by treating its target path text as the file's entire content.
 * processFile reads the link, checksums the target bytes under the plan's archive spec, sends them
 * to the processing delegate as one block, and returns a ProcessedFile carrying those hashes and a
 * scrubbed modification time. The checksum result is kept in a field so that
 * getSourceBlocksChecksum can return it afterwards. That call succeeds only after processFile has
 * produced a successful checksum on the same instance, and each later call overwrites the stored
 * result.
 */
package com.renrilin.engine.v3.dataextraction;

import static com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
import static com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult.FILE_ERROR;

import com.renrilin.crypto.MD5Value;
import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.dataextraction.DataChecksummer;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.fileprocessing.BlockData;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;
import com.renrilin.util.MD5DigestPool;

import java.io.File;
import java.nio.ByteBuffer;

class SymlinkExtractor extends AFileExtractor {

    private static final Logger log = LoggerFactory.getLogger(SymlinkExtractor.class, "V3E::");

    private final FileUtilityService fileUtility;
    private final PlanArchiveSpec planArchiveSpec;
    private final IFileProcessingDelegate fileProcessingDelegate;
    /**
     * Assigned by each processFile call that gets past readlink, even when the checksum then
     * fails, and read by getSourceBlocksChecksum. It stays null until processFile first reaches
     * the checksum step.
     */
    private DataChecksumResult symlinkChecksumResult;

    public SymlinkExtractor(FileUtilityService fileUtility, PlanArchiveSpec planArchiveSpec,
        IFileProcessingDelegate fileProcessingDelegate) {
        this.fileUtility = fileUtility;
        this.planArchiveSpec = planArchiveSpec;
        this.fileProcessingDelegate = fileProcessingDelegate;
    }

    @Override
    public ProcessedFile processFile(File file, FileType fileType, AMetadata metadata, boolean isExcluded)
        throws Exception {
        // A null link target is reported as FILE_ERROR, which is distinct from the
        // APPLICATION_ERROR raised when checksumming fails.
        String linkString = fileUtility.readlink(file);
        if (linkString == null) {
            log.warn("Non-deleted file cannot be read. path={}", file.getAbsolutePath());
            throw new FileProcessorException(FILE_ERROR);
        }

        // String.getBytes() without a charset uses the platform default, so the stored bytes and
        // the reported length depend on it. Under an ASCII-compatible default, the target a/b
        // yields 3 bytes and a length of 3.
        final byte[] sourceBuffer = linkString.getBytes();
        symlinkChecksumResult = DataChecksummer.sourceBlockChecksum(sourceBuffer, planArchiveSpec);
        if (!symlinkChecksumResult.isSuccessful()) {
            log.error("Getting source file checksum for symlink was unsuccessful");
            throw new FileProcessorException(APPLICATION_ERROR);
        }

        // The whole target is sent as a single source block, marked neither deduplicated nor
        // metadata, with the checksum result's MD5 as its checksum.
        BlockData symlinkBlockInfo =
            new BlockData.Builder().sourceBlock(ByteBuffer.wrap(sourceBuffer))
                .sourceLength(sourceBuffer.length).sourceChecksum(symlinkChecksumResult.getMd5())
                .isDeduplicated(false).isMetadata(false).build();

        DataPipeResult pipeResult = fileProcessingDelegate.handleBlockData(symlinkBlockInfo);
        // A failing pipe result is carried inside the exception, so callers see the delegate's own
        // result code.
        if (!pipeResult.isSuccess()) {
            log.info("Symlink block handling failed. {}, result={}", symlinkBlockInfo, pipeResult);
            throw new FileProcessorException(pipeResult);
        }

        // no Builder.metadata() because symlinks don't use platform metadata
        return new ProcessedFile.Builder()
            .lastMod(fileUtility.getScrubbedLastModified(file))
            .length(sourceBuffer.length)
            .fileType(fileType)
            .sha256(symlinkChecksumResult.getSha256())
            .md5(symlinkChecksumResult.getMd5())
            .isExcluded(isExcluded)
            .build();
    }

    /**
     * Fails with APPLICATION_ERROR when processFile has not yet reached the checksum step or its
     * checksum failed. Otherwise it turns the stored MD5 bytes into an MD5Value through
     * MD5DigestPool.
     */
    public MD5Value getSourceBlocksChecksum() throws FileProcessorException {
        if (symlinkChecksumResult == null || !symlinkChecksumResult.isSuccessful()) {
            log.error("Getting source file checksum for symlink was unsuccessful");
            throw new FileProcessorException(APPLICATION_ERROR);
        }
        return MD5DigestPool.generateChecksum(symlinkChecksumResult.getMd5().array());
    }
}
