/*
 * Mutable per-plan record that pairs a fixed PlanUid with the latest scan statistics and the hash
 * of the user's excludes. The constructor starts with a new ScanStats and the
 * SHA256Value.createNull hash. The excludes setter substitutes that same createNull value when
 * given null, so this field never holds a Java null.
 */
package com.renrilin.engine.v3.plan;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.keys.PlanUid;

public class PlanData {

    private final PlanUid planUid;
    private ScanStats scanStats;
    private SHA256Value userExcludesHash;

    public PlanData(PlanUid planUid) {
        this.planUid = planUid;
        userExcludesHash = SHA256Value.createNull();
        scanStats = new ScanStats();
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    /**
     * Stores the argument as given, null included, unlike the excludes hash setter below.
     */
    public void setScanStats(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public SHA256Value getUserExcludesHash() {
        return userExcludesHash;
    }

    public void setUserExcludesHash(SHA256Value userExcludesHash) {
        // A null argument is replaced with SHA256Value.createNull, matching the constructor's
        // starting value, so callers can compare hashes without a null check.
        this.userExcludesHash = userExcludesHash == null ? SHA256Value.createNull() : userExcludesHash;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PlanData [planUid=");
        builder.append(planUid);
        builder.append(", scanStats=");
        builder.append(scanStats);
        builder.append(", userExcludesHash=");
        builder.append(userExcludesHash);
        builder.append("]");
        return builder.toString();
    }

}
