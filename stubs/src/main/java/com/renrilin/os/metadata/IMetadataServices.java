// Stand-in for the vendor's native metadata library, written from its callers.
package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.IOException;

public interface IMetadataServices {

    /**
     * What the platform says about kinds of file: which are backed up and which have resources.
     */
    interface Handler {

        boolean isSupported(FileStat fileStat);

        boolean isExcludedForBackup(FileStat fileStat);

        /**
         * The resource forks or named streams of the file; null when it has none.
         */
        ResourceFile[] getResourceFiles(File file);

        File getResourceFileParent(String resourcePath);
    }

    Handler getHandler();

    /**
     * Null when the file's metadata cannot be read.
     */
    AMetadata getMetadata(File file);

    byte[] flattenMetadata(AMetadata metadata) throws IOException;

    byte[] getMetadataBytes(File file) throws IOException;

    byte[] getMetadataCompareBytes(File file) throws IOException;
}
