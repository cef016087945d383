/*
 * Builds the record for a file that DataExtractor handles as a delete. No content, checksums or
 * metadata are read; only the type and the exclusion flag are kept.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Time;

import java.io.File;

class DeletedFileExtractor extends AFileExtractor {

    /**
     * Creates a ProcessedFile with minimal data: isExcluded, lastMod timestamp, etc
     */
    @Override
    public ProcessedFile processFile(final File file, final FileType fileType, final AMetadata metadata,
            final boolean isExcluded) {
        // The last-modified value is the current clock time and the length is fixed at zero, so
        // nothing here needs the file to exist on disk.
        return new ProcessedFile.Builder().lastMod(Time.getNowInMillis()).length(0L).fileType(fileType)
                .isExcluded(isExcluded).build();
    }
}
