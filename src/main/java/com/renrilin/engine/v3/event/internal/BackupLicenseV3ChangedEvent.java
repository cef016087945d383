package com.renrilin.engine.v3.event.internal;

/**
 * Signals a change in whether the V3 backup license is valid.
 */
public class BackupLicenseV3ChangedEvent implements IV3EngineEvent {

    /**
     * Carries the new validity, so listeners need not query it.
     */
    private final boolean isLicenseValid;

    public BackupLicenseV3ChangedEvent(boolean isLicenseValid) {
        this.isLicenseValid = isLicenseValid;
    }

    public boolean isLicenseValid() {
        return this.isLicenseValid;
    }
}
