// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.identity;

/** The archive format at a destination. */
public enum ArchiveType {
    ARCHIVE_V1,
    ARCHIVE_V3
}
