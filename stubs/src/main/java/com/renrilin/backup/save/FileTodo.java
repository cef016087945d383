// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;

import java.io.Serializable;

/** Progress of the file being analyzed or sent. */
public class FileTodo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FileTodoIndex index;
    private long numSourceBytesCompleted;
    private long numSourceBytesAnalyzed;

    public FileTodo(FileTodoIndex index) {
        this.index = index;
    }

    public BackupFile getBackupFile() {
        return index.getBackupFile();
    }

    public long getNumSourceBytesCompleted() {
        return numSourceBytesCompleted;
    }

    public void incrementNumSourceBytesCompleted(long bytes) {
        numSourceBytesCompleted += bytes;
    }

    public void incrementNumSourceBytesAnalyzed(long bytes) {
        numSourceBytesAnalyzed += bytes;
    }

    public boolean isDoneSending() {
        return numSourceBytesCompleted >= index.getSourceLength();
    }

    public double getCompletionRatio() {
        final long length = index.getSourceLength();
        return length <= 0 ? 1D : Math.min(1D, (double) numSourceBytesCompleted / length);
    }

    @Override
    public String toString() {
        return "FileTodo[" + index + ", completed=" + numSourceBytesCompleted + ", analyzed=" + numSourceBytesAnalyzed + "]";
    }
}
