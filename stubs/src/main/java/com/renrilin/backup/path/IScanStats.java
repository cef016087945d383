// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.path;

/** The figures of the latest scan of a backup set. */
public interface IScanStats {

    boolean isScanning();

    boolean isCheckingForDeletes();

    long getTotalFiles();

    long getTotalSize();

    long getNumFiles();

    long getNumDirectories();

    long getNumSymlinks();

    long getNumIgnored();

    long getScanDurationInMs();

    /** When the latest complete scan finished; 0 when none has. */
    long getLastCompletedScanDate();
}
