// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.input;

/** Whether a backup set backs up files that are open (by reading a shadow copy). */
public interface IOpenFilesCheckByBackupSet {

    boolean getBackupOpenFilesForBackupSetId(Long backupSetId);
}
