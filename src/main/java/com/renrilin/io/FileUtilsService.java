package com.renrilin.io;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

import java.io.File;
import java.util.Collection;

/**
 * commons-io FileUtils as an instance, so callers can substitute it.
 */
public class FileUtilsService {

    public boolean deleteQuietly(File file) {
        return FileUtils.deleteQuietly(file);
    }

    /**
     * The files directly in the folder that the filter accepts.
     */
    public Collection<File> listFiles(File dir, IOFileFilter filter) {
        return FileUtils.listFiles(dir, filter, null);
    }
}
