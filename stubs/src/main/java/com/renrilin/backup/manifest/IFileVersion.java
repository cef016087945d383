// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

/** One version of a file of an archive. */
public interface IFileVersion {

    IBackupFile getBackupFile();

    Version getVersion();
}
