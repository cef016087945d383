// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Progress of the restore a client runs from one target. */
public class RestoreStats {

    private final long restoreId;
    private final long sourceId;
    private final long targetId;
    private final boolean backupTarget;
    private final long startTime = System.currentTimeMillis();
    private volatile boolean restoring;
    private int numFilesRestored;
    private long numBytesRestored;
    private final List<RestoreResult> problemResults = new ArrayList<>();
    private String currentFile;
    private long currentNumBytesToRestore;
    private long currentNumBytesRestored;

    public RestoreStats(long restoreId, long sourceId, long targetId, boolean backupTarget) {
        this.restoreId = restoreId;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.backupTarget = backupTarget;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    /** True for the stats of a client restoring from its backup target. */
    public boolean isBackupTarget() {
        return backupTarget;
    }

    public boolean isRestoring() {
        return restoring;
    }

    void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public synchronized int getNumFilesRestored() {
        return numFilesRestored;
    }

    public synchronized int getProblemCount() {
        return problemResults.size();
    }

    public synchronized Collection<RestoreResult> getProblemResults() {
        return new ArrayList<>(problemResults);
    }

    public synchronized double getReceiveRateInBytesPerSec() {
        final long elapsed = System.currentTimeMillis() - startTime;
        return elapsed <= 0 ? 0D : numBytesRestored * 1000D / elapsed;
    }

    /** A client only receives. */
    public double getSendRateInBytesPerSec() {
        return 0D;
    }

    synchronized void fileStarted(String path, long numBytes) {
        currentFile = path;
        currentNumBytesToRestore = numBytes;
        currentNumBytesRestored = 0L;
    }

    synchronized void bytesRestored(long bytes) {
        currentNumBytesRestored += bytes;
        numBytesRestored += bytes;
    }

    synchronized void fileRestored() {
        numFilesRestored++;
        currentFile = null;
    }

    synchronized void problem(RestoreResult result) {
        problemResults.add(result);
        currentFile = null;
    }

    @Override
    public synchronized String toString() {
        return "RestoreStats[id=" + restoreId + ", source=" + sourceId + ", target=" + targetId + ", restoring=" + restoring
                + ", files=" + numFilesRestored + ", bytes=" + numBytesRestored + ", problems=" + problemResults.size()
                + ", current=" + currentFile + " " + currentNumBytesRestored + "/" + currentNumBytesToRestore + "]";
    }
}
