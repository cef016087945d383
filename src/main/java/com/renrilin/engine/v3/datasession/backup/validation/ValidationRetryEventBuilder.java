/*
 * Builds a FileActivityEvent for a path so that validation can retry it. The event is a change
 * event carrying on-disk metadata when the file still exists, and a deletion event otherwise.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Time;

import java.io.File;

public class ValidationRetryEventBuilder {

    /**
     * Used only by the path-only overload, to turn the path into a File.
     */
    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    public static FileActivityEvent buildRetryEvent(String path, LocalFile localFile) {
        File file = fileUtilityService.newFile(path);
        return buildRetryEvent(file, path, localFile);
    }

    /**
     * For an existing file, the type comes from localFile, so localFile must not be null, and the
     * time and size come from disk, with directories reported as length 0. For a missing file, the
     * event uses the current time, length 0, and localFile's type or UNKNOWN.
     */
    public static FileActivityEvent buildRetryEvent(File file, String path, LocalFile localFile) {
        FileType type = null;
        long lastMod = Time.getNowInMillis();
        long length = 0L;
        boolean isDeletedEvent;
        if (new FileUtilityService().fileActuallyExists(file)) {
            type = localFile.getFileType();
            lastMod = file.lastModified();
            length = FileType.DIR.equals(type) ? 0L : file.length();
            isDeletedEvent = false;
        } else {
            type = getFileTypeForDeletedFile(localFile);
            isDeletedEvent = true;
        }

        return new FileActivityEvent(path, type, lastMod, length, isDeletedEvent);
    }

    private static FileType getFileTypeForDeletedFile(LocalFile localFile) {
        // A null localFile is allowed only on this deleted path and maps to FileType.UNKNOWN.
        return localFile == null ? FileType.UNKNOWN : localFile.getFileType();
    }
}
