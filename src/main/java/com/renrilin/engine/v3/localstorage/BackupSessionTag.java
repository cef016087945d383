/*
 * Immutable value pairing a BackupSessionId, which is built from a plan UID and a destination
 * GUID, with a DataSyncUid. Its factories accept the pair, the three parts, or a stored
 * BackupSessionTagRecord protobuf. Plan and destination getters reach through the held id, and
 * equals and hashCode compare both fields.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.client.V3LocalStorage;

public class BackupSessionTag {
    private final BackupSessionId backupSessionId;
    private final DataSyncUid dataSyncUid;

    /**
     * Private, so instances come only from the of factories; both fields are final, so a tag's
     * references never change after creation.
     */
    private BackupSessionTag(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
        this.backupSessionId = backupSessionId;
        this.dataSyncUid = dataSyncUid;
    }

    public static BackupSessionTag of(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
        return new BackupSessionTag(backupSessionId, dataSyncUid);
    }

    public static BackupSessionTag of(PlanUid planUid, DestinationGuid destinationGuid, DataSyncUid dataSyncUid) {
        return of(new BackupSessionId(planUid, destinationGuid), dataSyncUid);
    }

    /**
     * The record's destination UID field becomes the DestinationGuid, and all three parts then go
     * through the three-part factory.
     */
    public static BackupSessionTag of(V3LocalStorage.BackupSessionTagRecord tagRecord) {
        return of(PlanUid.of(tagRecord.getPlanUid()), DestinationGuid.of(tagRecord.getDestinationUid()), DataSyncUid.of(tagRecord.getDataSyncUid()));
    }

    public BackupSessionId getBackupSessionId() {
        return backupSessionId;
    }

    public PlanUid getPlanUid() {
        return backupSessionId.getPlanUid();
    }

    public DestinationGuid getDestinationGuid() {
        return backupSessionId.getDestinationGuid();
    }

    public DataSyncUid getDataSyncUid() {
        return dataSyncUid;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BackupSessionTag [backupSessionId=");
        builder.append(backupSessionId);
        builder.append(", dataSyncUid=");
        builder.append(dataSyncUid);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Nulls hash as 0, giving 961 + 31 * h(backupSessionId) + h(dataSyncUid) with int wraparound;
     * with both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((backupSessionId == null) ? 0 : backupSessionId.hashCode());
        result = prime * result + ((dataSyncUid == null) ? 0 : dataSyncUid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Requires the exact same class, so a subclass instance never equals a BackupSessionTag.
        if (getClass() != obj.getClass()) {
            return false;
        }

        BackupSessionTag other = (BackupSessionTag) obj;

        // A null field equals only null, which matches hashCode mapping null to 0.
        if (backupSessionId == null) {
            if (other.backupSessionId != null) {
                return false;
            }
        } else if (!backupSessionId.equals(other.backupSessionId)) {
            return false;
        }

        if (dataSyncUid == null) {
            if (other.dataSyncUid != null) {
                return false;
            }
        } else if (!dataSyncUid.equals(other.dataSyncUid)) {
            return false;
        }

        return true;
    }
}
