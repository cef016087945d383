// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.restore.PushRestoreJob;
import com.renrilin.messaging.message.Message;

/**
 * The authority pushes a restore to this device.
 */
public class CPCPushRestoreAddMessage extends Message implements ICPCSourceMessage {

    private static final long serialVersionUID = 1L;

    private PushRestoreJob pushRestoreJob;

    public CPCPushRestoreAddMessage() {
    }

    public CPCPushRestoreAddMessage(PushRestoreJob pushRestoreJob) {
        this.pushRestoreJob = pushRestoreJob;
    }

    public PushRestoreJob getPushRestoreJob() {
        return pushRestoreJob;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[pushRestoreJob=" + pushRestoreJob + "]";
    }
}
