// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.path;

/** The figures of a scan of a backup set. */
public class ScanStats implements IScanStats {

    private final boolean scanning;
    private final boolean checkingForDeletes;
    private final long numFiles;
    private final long numDirectories;
    private final long numSymlinks;
    private final long numIgnored;
    private final long totalSize;
    private final long scanDurationInMs;
    private final long lastCompletedScanDate;

    public ScanStats(boolean scanning, boolean checkingForDeletes, long numFiles, long numDirectories, long numSymlinks,
            long numIgnored, long totalSize, long scanDurationInMs, long lastCompletedScanDate) {
        this.scanning = scanning;
        this.checkingForDeletes = checkingForDeletes;
        this.numFiles = numFiles;
        this.numDirectories = numDirectories;
        this.numSymlinks = numSymlinks;
        this.numIgnored = numIgnored;
        this.totalSize = totalSize;
        this.scanDurationInMs = scanDurationInMs;
        this.lastCompletedScanDate = lastCompletedScanDate;
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    @Override
    public boolean isCheckingForDeletes() {
        return checkingForDeletes;
    }

    /** Files, folders and symbolic links. */
    @Override
    public long getTotalFiles() {
        return numFiles + numDirectories + numSymlinks;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public long getNumFiles() {
        return numFiles;
    }

    @Override
    public long getNumDirectories() {
        return numDirectories;
    }

    @Override
    public long getNumSymlinks() {
        return numSymlinks;
    }

    @Override
    public long getNumIgnored() {
        return numIgnored;
    }

    @Override
    public long getScanDurationInMs() {
        return scanDurationInMs;
    }

    @Override
    public long getLastCompletedScanDate() {
        return lastCompletedScanDate;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[scanning=" + scanning + ", files=" + numFiles + ", dirs=" + numDirectories
                + ", size=" + totalSize + ", duration=" + scanDurationInMs + ", lastCompleted=" + lastCompletedScanDate + "]";
    }
}
