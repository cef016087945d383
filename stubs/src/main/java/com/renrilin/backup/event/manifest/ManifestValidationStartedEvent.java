// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** An entity started validating its archive. */
public class ManifestValidationStartedEvent extends ABackupEntityEvent {

    public ManifestValidationStartedEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
