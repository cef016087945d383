// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

/** The properties of an archive. */
public interface IBackupArchiveProperties {
}
