// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * No backup has completed for longer than the warning period.
 */
public class BackupWarningAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = BackupWarningAlert.class.getName();

    public BackupWarningAlert(long lastBackupTime) {
        super(GUID, DESKTOP | WARNING, 0, lastBackupTime);
    }
}
