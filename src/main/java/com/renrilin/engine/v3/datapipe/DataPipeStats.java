/*
 * Immutable snapshot of a pipe's remote archive size and its current and average write and read
 * rates in bytes per second. All fields are public finals assigned once in the constructor, with
 * no validation of their values.
 */
package com.renrilin.engine.v3.datapipe;

public class DataPipeStats {
    public final long remoteArchiveSize;
    public final double currentWriteRateInBytesPerSec;
    public final double currentReadRateInBytesPerSec;
    public final double avgWriteRateInBytesPerSec;
    public final double avgReadRateInBytesPerSec;

    public DataPipeStats(long remoteArchiveSize, double currentWriteRateInBytesPerSec,
            double currentReadRateInBytesPerSec, double avgWriteRateInBytesPerSec, double avgReadRateInBytesPerSec) {
        this.remoteArchiveSize = remoteArchiveSize;
        this.currentWriteRateInBytesPerSec = currentWriteRateInBytesPerSec;
        this.currentReadRateInBytesPerSec = currentReadRateInBytesPerSec;
        this.avgWriteRateInBytesPerSec = avgWriteRateInBytesPerSec;
        this.avgReadRateInBytesPerSec = avgReadRateInBytesPerSec;
    }

}
