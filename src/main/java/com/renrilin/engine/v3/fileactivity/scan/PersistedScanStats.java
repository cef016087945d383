/*
 * Value object holding the three scan counters that the walker saves with the active scan state
 * and gives back to the visitor on resume. It has no setters, so an instance keeps its constructor
 * values, and equality and hashing cover all three counters.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import java.util.Objects;

public class PersistedScanStats {
    private long numFilesScanned;
    private long numDirsWalked;
    private long numBytesScanned;

    public PersistedScanStats(long numFilesScanned, long numDirsWalked, long numBytesScanned) {
        this.numFilesScanned = numFilesScanned;
        this.numDirsWalked = numDirsWalked;
        this.numBytesScanned = numBytesScanned;
    }

    public long getNumFilesScanned() {
        return numFilesScanned;
    }

    public long getNumDirsWalked() {
        return numDirsWalked;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    @Override
    public String toString() {
        return "PersistedScanStats{" +
                "numFilesScanned=" + numFilesScanned +
                ", numDirsWalked=" + numDirsWalked +
                ", numBytesScanned=" + numBytesScanned +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because classes are compared with getClass, a subclass instance never equals a plain
        // PersistedScanStats, even with the same counters.
        if (o == null || getClass() != o.getClass()) return false;
        PersistedScanStats that = (PersistedScanStats) o;
        return numFilesScanned == that.numFilesScanned &&
                numDirsWalked == that.numDirsWalked &&
                numBytesScanned == that.numBytesScanned;
    }

    @Override
    public int hashCode() {
        return Objects.hash(numFilesScanned, numDirsWalked, numBytesScanned);
    }
}
