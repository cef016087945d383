// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.util;

/** Sanity checks of backup usage figures: counts and byte totals can't be negative. */
public final class BackupUsageStatValidator {

    private BackupUsageStatValidator() {
    }

    public static boolean isValidNumFiles(int numFiles) {
        return numFiles >= 0;
    }

    public static boolean isValidNumBytes(long numBytes) {
        return numBytes >= 0;
    }
}
