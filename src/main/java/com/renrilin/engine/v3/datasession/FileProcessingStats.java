/*
 * Per-file progress record. Identity and source metadata are fixed at construction. Two byte
 * counters and two completion flags are advanced by callers as the file moves through analysis and
 * sending. The counters change only by the increments passed in: nothing here caps them at
 * sourceLength or rejects a negative value. The two flags are independent of each other and of the
 * counters. No method is synchronized, so each update is a plain field write.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.io.path.FileId;

public class FileProcessingStats {
    private final FileId fileId;
    private final FileId parentFileId;
    private final byte fileType;
    private final String sourcePath;
    private final boolean newFile;
    private final long sourceLength;
    private final long sourceLastMod;
    /**
     * Both counters start at zero and are only ever changed through their increment methods.
     */
    private long numSourceBytesAnalyzed;
    private long numSourceBytesCompleted;
    private boolean doneAnalyzing;
    private boolean doneSending;

    public FileProcessingStats(FileId fileId, FileId parentFileId, byte fileType, String sourcePath, boolean newFile,
            long sourceLength, long sourceLastMod) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
        this.sourcePath = sourcePath;
        this.newFile = newFile;
        this.sourceLength = sourceLength;
        this.sourceLastMod = sourceLastMod;
    }

    public FileId getFileId() {
        return fileId;
    }

    public FileId getParentFileId() {
        return parentFileId;
    }

    public byte getFileType() {
        return fileType;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public boolean isNewFile() {
        return newFile;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public long getSourceLastMod() {
        return sourceLastMod;
    }

    public long getNumSourceBytesAnalyzed() {
        return numSourceBytesAnalyzed;
    }

    /**
     * Adds the increment to the running total. For example, increments of 4096 and then 1000 give
     * 5096, and a negative increment lowers the total.
     */
    public void incrementNumSourceBytesAnalyzed(long increment) {
        numSourceBytesAnalyzed += increment;
    }

    public long getNumSourceBytesCompleted() {
        return numSourceBytesCompleted;
    }

    public void incrementNumSourceBytesCompleted(long increment) {
        numSourceBytesCompleted += increment;
    }

    public boolean isDoneAnalyzing() {
        return doneAnalyzing;
    }

    /**
     * Takes any value, so a flag can be cleared again as well as set.
     */
    public void setDoneAnalyzing(boolean doneAnalyzing) {
        this.doneAnalyzing = doneAnalyzing;
    }

    public boolean isDoneSending() {
        return doneSending;
    }

    public void setDoneSending(boolean doneSending) {
        this.doneSending = doneSending;
    }

    @Override
    public String toString() {
        // sourcePath is left out of this text.
        return "FileProcessingStats [fileId=" + fileId + ", parentFileId=" + parentFileId + ", fileType=" + fileType
                + ", newFile=" + newFile + ", sourceLength=" + sourceLength + ", sourceLastMod=" + sourceLastMod
                + ", numSourceBytesAnalyzed=" + numSourceBytesAnalyzed + ", numSourceBytesCompleted="
                + numSourceBytesCompleted + ", doneAnalyzing=" + doneAnalyzing + ", doneSending=" + doneSending + "]";
    }
}
