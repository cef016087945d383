/*
 * Carries the three identifiers needed to resume a backup and names ResumeBackupResponseMessage as
 * its reply type. Callers build it with the three-argument constructor. The no-argument
 * constructor serves deserialization, and fromObject then fills the fields from another instance.
 * All three identifiers are boxed Long values, so any of them may be null.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.util.RestJsonBuilder;

@ResponseType(ResumeBackupResponseMessage.class)
public class ResumeBackupRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -9009543755485729030L;
    private Long backupSetId;
    private Long planUid;
    private Long destinationGuid;

    // Serialized
    public ResumeBackupRequestMessage() {
    }

    public ResumeBackupRequestMessage(Long backupSetId, Long planUid, Long destinationGuid) {
        super();

        this.backupSetId = backupSetId;
        this.planUid = planUid;
        this.destinationGuid = destinationGuid;
    }

    public Long getBackupSetId() {
        return this.backupSetId;
    }

    public Long getPlanUid() {
        return this.planUid;
    }

    public Long getDestinationGuid() {
        return this.destinationGuid;
    }

    @Override
    public String toJson() {
        // Serializes the whole message, including the three identifiers, through a new Gson that
        // RestJsonBuilder creates on each call.
        return new RestJsonBuilder().create().toJson(this);
    }

    @Override
    public long getRemoteId() {
        // The remote id is this class's serialVersionUID, so changing that constant also changes
        // the id the message is known by.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" backupSetId=").append(getBackupSetId());
        sb.append(" planUid=").append(this.planUid);
        sb.append(" destinationGuid=").append(getDestinationGuid());
        return sb.toString();
    }

    @Override
    public void fromObject(final Object o) {
        // Throws ClassCastException for any other type. Only the three fields declared here are
        // copied; state held by JsonRequestMessage is not.
        final ResumeBackupRequestMessage msg = (ResumeBackupRequestMessage) o;
        this.backupSetId = msg.getBackupSetId();
        this.planUid = msg.getPlanUid();
        this.destinationGuid = msg.getDestinationGuid();
    }
}
