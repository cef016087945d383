/*
 * Reads a regular file's content through a series of open strategies and turns the block
 * extraction result into a ProcessedFile. An InputFileFactory is built on each call from the OS,
 * the VSS service, the file, the plan and the open-files check, and it supplies strategies in
 * order. Each input it opens is handed to the BlockExtractor, which reads the blocks and passes
 * them to the handler given at construction. The first read that ends without an IOException
 * supplies the result's length, hashes and missing-metadata reason, followed by either platform
 * metadata or a scrubbed modification time.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.backup.input.IInputFile;
import com.renrilin.backup.input.IOpenFilesCheckByPlan;
import com.renrilin.backup.input.InputFileFactory;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.datasession.BackupSessionActiveStats;
import com.renrilin.engine.v3.fileprocessing.MissingFileMetadataReason;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.engine.vss.VSSService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.transport.FileType;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;

class NormalFileExtractor extends AFileExtractor {
    private static final Logger log = LoggerFactory.getLogger(NormalFileExtractor.class);

    private final BlockExtractor blockExtractor;
    private final FileUtilityService fileUtility;
    private final PlanUid planUid;
    private final IOpenFilesCheckByPlan iOpenFilesCheckByPlan;
    private final VSSService vssService;

    /**
     * @param dataExtractorRabinBlockHandler The class that will be called to handle file blocks
     * @param planUid The planUid used for metadata generation
     * @param dataExtractionContext Support objects common to data extraction
     */
    public NormalFileExtractor(DataExtractor.DataExtractorRabinBlockHandler dataExtractorRabinBlockHandler,
        PlanUid planUid, DataExtractionContext dataExtractionContext) {
        // Takes a block extractor bound to the given block handler, plus the file utilities,
        // open-files check and VSS service, from the shared extraction context.
        this(dataExtractionContext.getNewBlockExtractor(dataExtractorRabinBlockHandler), dataExtractionContext
            .getFileUtilityService(), planUid, dataExtractionContext.getOpenFilesCheckByPlan(), dataExtractionContext
                .getVssService());
    }

    NormalFileExtractor(BlockExtractor blockExtractor, FileUtilityService fileUtility, PlanUid planUid,
        IOpenFilesCheckByPlan iOpenFilesCheckByPlan, VSSService vssService) {
        this.blockExtractor = blockExtractor;
        this.fileUtility = fileUtility;
        this.planUid = planUid;
        this.iOpenFilesCheckByPlan = iOpenFilesCheckByPlan;
        this.vssService = vssService;
    }

    @Override
    public ProcessedFile processFile(File f, FileType fileType, AMetadata aMetadata, boolean isExcluded)
        throws Exception {
        // Delegates with a null activeStats, which is passed unchanged to BlockExtractor.extract.
        return processFile(f, fileType, aMetadata, isExcluded, null);
    }

    @Override
    public ProcessedFile processFile(File f, FileType fileType, AMetadata aMetadata, boolean isExcluded,
        final BackupSessionActiveStats activeStats) throws Exception {
        InputFileFactory inputFileFactory =
            new InputFileFactory(SystemProperties.getOs(), vssService, f, planUid, iOpenFilesCheckByPlan);
        BlockExtractorResult extracted = null;
        // Strategies are tried in factory order. A null input means that strategy could not open
        // the file, so the next one is tried. An IOException during extraction is logged at debug
        // level and the next strategy is tried. The first completed extraction breaks out of the
        // loop. Exceptions other than IOException propagate to the caller.
        while (inputFileFactory.hasNextStrategy()) {
            IInputFile inputFile = inputFileFactory.openFileWithNextStrategy();
            if (inputFile == null) {
                continue;
            }
            try {
                extracted = blockExtractor.extract(inputFile, activeStats);
            } catch (IOException e) {
                log.debugWithTraceStack("Failed to read {} with {}", e, f, inputFile.getClass().getSimpleName());
                continue;
            }
            break;
        }

        // Null here means every strategy either failed to open the file or failed mid-read. For
        // example, with two strategies where the first returns null and the second throws an
        // IOException, this exception is raised.
        if (extracted == null) {
            throw new IOException("All attempts to read file failed");
        }

        // Absent optional hashes or an absent missing-metadata reason become null in the builder
        // instead of causing a failure.
        ProcessedFile.Builder pf =
            new ProcessedFile.Builder().length(extracted.getNumBytesExtracted()).fileType(fileType)
                .sha256(extracted.getSHA256().orElse(null)).md5(extracted.getMd5().orElse(null))
                .missingFileMetadataReason(extracted.getMissingFileMetadataReason().orElse(null))
                .isExcluded(isExcluded);

        if (!fileType.isResourceFile()) {
            // Non-resource files get aMetadata combined with the extracted values through
            // MetadataApplicationUtil.
            MetadataApplicationUtil.applyMetadata(pf, f, fileUtility, aMetadata);
        } else {
            // resource files don't use platform metadata, but should have matching lastMod date.
            pf.lastMod(fileUtility.getScrubbedLastModified(f));
        }

        return pf.build();
    }
}
