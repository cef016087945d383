package com.renrilin.os;

import java.io.File;

/**
 * Free (usable by this process) and total space of the volume holding a file.
 */
public class DiskSpace {

    private final File file;

    public DiskSpace(File file) {
        this.file = file;
    }

    public long getFreeSpace() {
        return file.getUsableSpace();
    }

    public long getTotalSpace() {
        return file.getTotalSpace();
    }
}
