// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

/** What a client restore is for: files, or a migrated user profile. */
public enum ClientRestoreSubType {
    FILES,
    USMT_PROFILE
}
