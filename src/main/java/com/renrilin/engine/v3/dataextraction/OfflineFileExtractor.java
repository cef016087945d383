/*
 * Produces a ProcessedFile for an offline stub without reading any content. The size comes from
 * File.length(), the missing-metadata reason is always FILE_STUB, and platform metadata is applied
 * through the same utility that regular files use.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.engine.v3.fileprocessing.MissingFileMetadataReason;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.transport.FileType;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Understands how to extract data for files that are fully offline and need no further processing.
 */
class OfflineFileExtractor extends AFileExtractor {
    private final FileUtilityService fileUtility;

    public OfflineFileExtractor(FileUtilityService fileUtility) {
        Preconditions.checkNotNull(fileUtility);
        this.fileUtility = fileUtility;
    }

    @Override
    public ProcessedFile processFile(File f, FileType fileType, AMetadata aMetadata, boolean isExcluded) {
        // Guava throws IllegalArgumentException for any type other than OFFLINE, so only offline
        // files may be routed here.
        Preconditions.checkArgument(FileType.OFFLINE.equals(fileType));
        ProcessedFile.Builder pf =
            new ProcessedFile.Builder().length(f.length()).fileType(fileType)
                .missingFileMetadataReason(MissingFileMetadataReason.FILE_STUB).isExcluded(isExcluded);

        MetadataApplicationUtil.applyMetadata(pf, f, fileUtility, aMetadata);
        return pf.build();
    }
}
