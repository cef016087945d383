package com.renrilin.backup;

import java.io.Serializable;

/** The source and target guids of one backup. */
public class BackupId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceGuid;
    private final long targetGuid;

    public BackupId(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BackupId)) {
            return false;
        }
        final BackupId other = (BackupId) o;
        return sourceGuid == other.sourceGuid && targetGuid == other.targetGuid;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(sourceGuid) * 31 + Long.hashCode(targetGuid);
    }

    @Override
    public String toString() {
        return sourceGuid + "-" + targetGuid;
    }
}
