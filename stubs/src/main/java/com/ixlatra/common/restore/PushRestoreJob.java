// Stand-in for the vendor's push restore types, written from their callers.
package com.ixlatra.common.restore;

import com.ixlatra.common.Computer;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.keys.PlanUid;

import java.io.Serializable;
import java.util.Optional;

/**
 * A restore the authority pushes to this device from another computer's archive: what the pushing
 * side sent, the data key encrypted with this device's transport key and the computer that holds
 * the archive.
 */
public class PushRestoreJob extends RestoreJob {

    private static final long serialVersionUID = 1L;

    /**
     * What the pushing side says about the restore.
     */
    public static class PushRestorePacket implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long acceptingGuid;
        private final ArchiveType archiveType;
        private final int hashStrategyVersion;

        public PushRestorePacket(long acceptingGuid, ArchiveType archiveType, int hashStrategyVersion) {
            this.acceptingGuid = acceptingGuid;
            this.archiveType = archiveType;
            this.hashStrategyVersion = hashStrategyVersion;
        }

        /** The device that is to restore the files. */
        public long getAcceptingGuid() {
            return acceptingGuid;
        }

        public ArchiveType getArchiveType() {
            return archiveType;
        }

        public int getHashStrategyVersion() {
            return hashStrategyVersion;
        }
    }

    private final PushRestorePacket pushRestorePacket;
    private final byte[] secureKey;
    private final Computer targetComputer;
    private final PlanUid planUid;
    private Long targetIdOverride;

    public PushRestoreJob(long restoreId, int userId, long sourceId, long targetId, PushRestorePacket pushRestorePacket,
            byte[] secureKey, Computer targetComputer, PlanUid planUid) {
        super(restoreId, userId, sourceId, targetId);
        this.pushRestorePacket = pushRestorePacket;
        this.secureKey = secureKey;
        this.targetComputer = targetComputer;
        this.planUid = planUid;
    }

    public PushRestorePacket getPushRestorePacket() {
        return pushRestorePacket;
    }

    /** The data key, encrypted with this device's transport public key. */
    public byte[] getSecureKey() {
        return secureKey;
    }

    /** The computer that holds the archive, as the authority knows it. */
    public Computer getTargetComputer() {
        return targetComputer;
    }

    public Optional<PlanUid> getPlanUid() {
        return Optional.ofNullable(planUid);
    }

    /**
     * Points the job at the computer of the model that holds the archive.
     */
    public void overrideTargetId(long targetId) {
        this.targetIdOverride = targetId;
    }

    @Override
    public long getTargetId() {
        return targetIdOverride != null ? targetIdOverride : super.getTargetId();
    }
}
