// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.Message;

/**
 * Tells the authority when this device last connected to a destination.
 */
public class CPCBackupLastConnectedMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long targetGuid;

    public CPCBackupLastConnectedMessage() {
    }

    public CPCBackupLastConnectedMessage(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[targetGuid=" + targetGuid + "]";
    }
}
