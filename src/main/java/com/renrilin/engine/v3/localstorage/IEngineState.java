/*
 * Engine-wide state taking no key argument: the active scan and its persisted stats, LFV traversal
 * data, maintenance data and excludes hashes.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.fileactivity.scan.ActiveScanState;
import com.renrilin.engine.v3.fileactivity.scan.EngineLFVTraversalData;
import com.renrilin.engine.v3.fileactivity.scan.PersistedScanStats;

import java.util.Set;
import java.util.function.Supplier;

public interface IEngineState {

    LocalStorageResult<ActiveScanState> getActiveScan();

    boolean clearActiveScan();

    /**
     * The active scan is written together with its PersistedScanStats in one call, while
     * getActiveScan and getPersistedScanStats read them separately.
     */
    boolean putActiveScan(ActiveScanState activeScanState, PersistedScanStats persistedScanStats);

    LocalStorageResult<PersistedScanStats> getPersistedScanStats();

    boolean putLFVTraversalData(EngineLFVTraversalData lfvTraversalData);

    LocalStorageResult<EngineLFVTraversalData> getLFVTraversalData();

    LocalStorageResult<IMaintenanceData> getMaintenanceData();

    boolean putMaintenanceData(IMaintenanceData maintenanceState);

    /**
     * Alone among these getters it takes a Supplier, of the same IExcludesHashData type it
     * returns.
     */
    LocalStorageResult<IExcludesHashData> getExcludesHashData(Supplier<IExcludesHashData> excludesHashDataFallBack);

    boolean putExcludesHashData(IExcludesHashData excludesHashData);

    boolean clearExcludesHashData();

    /**
     * Mutable holder: putPathsToRemove and the IExcludesHashData setters change the object, which
     * is then passed whole to putMaintenanceData or putExcludesHashData.
     */
    @SuppressWarnings("Duplicates")
    public interface IMaintenanceData {
        public Set<String> getPathsToRemove();

        public void putPathsToRemove(Set<String> pathsToRemove);
    }

    @SuppressWarnings("Duplicates")
    public interface IExcludesHashData {
        public void setSystemExcludesHash(SHA256Value excludesHash);

        public SHA256Value getSystemExcludesHash();

        public void setHostSystemExcludesHash(SHA256Value excludesHash);

        public SHA256Value getHostSystemExcludesHash();
    }
}
