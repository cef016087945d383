// Stand-in for the vendor's legacy peer message, written from its callers: a plain serializable data class.
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.message.Message;

/**
 * A target tells its source that it accepted the backup connection.
 */
public class TargetBackupConnectedMessage2 extends Message implements IPeerBackupSetupMessage {

    private static final long serialVersionUID = 1L;

    private long sourceGuid;
    private long targetGuid;

    public TargetBackupConnectedMessage2() {
    }

    public TargetBackupConnectedMessage2(long sourceGuid, long targetGuid) {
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
    public String toString() {
        return getClass().getSimpleName() + "[sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + "]";
    }
}
