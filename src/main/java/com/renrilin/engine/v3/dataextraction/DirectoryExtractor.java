/*
 * Produces the processed-file record for a directory. Its checksums are derived through the plan's
 * archive spec, and its modification time comes from the file utility. A failed checksum throws
 * FileProcessorException carrying an application error, which DataExtractor.extract catches and
 * returns as its result.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.dataextraction.DataChecksummer;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;

import java.io.File;

class DirectoryExtractor extends AFileExtractor {
    private static final Logger log = LoggerFactory.getLogger(DirectoryExtractor.class, "V3E::");

    private final FileUtilityService fileUtility;
    private final PlanArchiveSpec planArchiveSpec;

    public DirectoryExtractor(final FileUtilityService fileUtility, final PlanArchiveSpec planArchiveSpec) {
        this.fileUtility = fileUtility;
        this.planArchiveSpec = planArchiveSpec;
    }

    @Override
    public ProcessedFile processFile(final File file, final FileType fileType, final AMetadata metadata,
            final boolean isExcluded) throws Exception {
        // Only the path string is passed in, so the checksum is computed without reading any
        // directory listing.
        final DataChecksumResult directoryChecksumResult = DataChecksummer.sourceFileChecksumForDirectory(
                file.getPath(), this.planArchiveSpec);

        if (!directoryChecksumResult.isSuccessful()) {
            log.error("Getting source file checksum for directory was unsuccessful");
            throw new FileProcessorException(DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR);
        }

        // The length is always zero here. The metadata argument is not used, and the last-modified
        // value is the scrubbed one read from disk.
        return new ProcessedFile.Builder().lastMod(this.fileUtility.getScrubbedLastModified(file)).length(0L)
                .fileType(fileType).sha256(directoryChecksumResult.getSha256()).md5(directoryChecksumResult.getMd5())
                .isExcluded(isExcluded).build();
    }
}
