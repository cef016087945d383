// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

/** Why a query about an archive failed. */
public enum BackupQueryErrorCode {
    SEVERE,
    IO_EXCEPTION
}
