// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * No backup has completed for longer than the severe period.
 */
public class BackupSevereAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = BackupSevereAlert.class.getName();

    public BackupSevereAlert(long lastBackupTime) {
        super(GUID, DESKTOP | WARNING, 0, lastBackupTime);
    }
}
