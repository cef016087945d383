// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

/**
 * A page of file versions: up to batchSize versions after the file id the caller already has. Done
 * once a page comes back with room to spare.
 */
public class FileVersionSetBatch {

    private final FileId lastFileId;
    private final int batchSize;
    private volatile boolean done;

    public FileVersionSetBatch(FileId lastFileId, int batchSize) {
        this.lastFileId = lastFileId;
        this.batchSize = batchSize;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String toString() {
        return "FileVersionSetBatch[after=" + lastFileId + ", size=" + batchSize + ", done=" + done + "]";
    }
}
