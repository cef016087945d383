// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

/** The size of a selection in an archive: its folders, files and bytes. */
public class FileContents {

    private final FileId fileId;
    private long numDirectories;
    private long numFiles;
    private long size;
    private boolean done;

    public FileContents(FileId fileId) {
        this.fileId = fileId;
    }

    public void setNumDirectories(long numDirectories) {
        this.numDirectories = numDirectories;
    }

    public void setNumFiles(long numFiles) {
        this.numFiles = numFiles;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String toString() {
        return "FileContents[" + fileId + ", dirs=" + numDirectories + ", files=" + numFiles + ", size=" + size + ", done=" + done + "]";
    }
}
