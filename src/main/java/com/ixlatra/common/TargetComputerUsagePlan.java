package com.ixlatra.common;

import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;

import java.io.Serializable;
import java.util.Optional;

/**
 * One plan a source backs up to a target with, and the backup set it stands for.
 */
public class TargetComputerUsagePlan implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PlanUid planUid;
    private final BackupSetId backupSetId;
    private final String backupSetName;

    public TargetComputerUsagePlan(PlanUid planUid, BackupSetId backupSetId, String backupSetName) {
        this.planUid = planUid;
        this.backupSetId = backupSetId;
        this.backupSetName = backupSetName;
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public Optional<BackupSetId> getBackupSetId() {
        return Optional.ofNullable(backupSetId);
    }

    public Optional<String> getBackupSetName() {
        return Optional.ofNullable(backupSetName);
    }

    @Override
    public String toString() {
        return "Plan[planUid=" + planUid + ", backupSetId=" + backupSetId + ", backupSetName=" + backupSetName + "]";
    }
}
