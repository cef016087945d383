/*
 * Per-plan record keyed by PlanUid holding ScanStats and a user excludes hash. getUserExcludesHash
 * also takes a Supplier of SHA256Value, and ensureExists and remove manage the record.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.keys.PlanUid;

import java.util.function.Supplier;

public interface IPlanData {

    LocalStorageResult<ScanStats> getScanStats(PlanUid planUid);

    boolean putScanStats(PlanUid planUid, ScanStats scanStats);

    LocalStorageResult<SHA256Value> getUserExcludesHash(PlanUid planUid, Supplier<SHA256Value> userExcludesHashSupplier);

    boolean putUserExcludesHash(PlanUid planUid, SHA256Value userExcludesHash);

    boolean clearUserExcludesHash(PlanUid planUid);

    boolean ensureExists(PlanUid planUid);

    void remove(PlanUid planUid);
}
