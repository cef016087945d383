// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

/** Restored files get their original owner and permissions, or those of the restoring user. */
public enum FilePermissionsRestoreStrategy {
    ORIGINAL,
    CURRENT
}
