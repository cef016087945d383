/*
 * Asks whether a backup may be paused, optionally narrowed by backup set id and plan uid, answered
 * with a PauseBackupAllowedResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(PauseBackupAllowedResponseMessage.class)
public class PauseBackupAllowedRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 2530449672410369948L;

    /**
     * Both ids are boxed, so either may be null when the request does not narrow by it.
     */
    private Long backupSetId;
    private Long planUid;

    public PauseBackupAllowedRequestMessage() {
    }

    public PauseBackupAllowedRequestMessage(final Long backupSetId, final Long planUid) {
        this.backupSetId = backupSetId;
        this.planUid = planUid;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public Long getPlanUid() {
        return planUid;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException for any other type; copies both ids through the getters.
        PauseBackupAllowedRequestMessage msg = (PauseBackupAllowedRequestMessage) o;
        backupSetId = msg.getBackupSetId();
        planUid = msg.getPlanUid();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
