// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest.target;

/**
 * Runs the maintenance of the archives this computer holds for others. This computer holds none
 * (V3 archives are kept by their destination), so there is nothing to run.
 */
public class ArchiveMaintenanceManager {
}
