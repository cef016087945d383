/*
 * Requests a backup pause for a duration in minutes, optionally narrowed by backup set, plan and
 * destination. It is answered with a PauseBackupResponseMessage. All four values are boxed Longs
 * and may be null.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.util.RestJsonBuilder;

@ResponseType(PauseBackupResponseMessage.class)
public class PauseBackupRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 3896969467498896811L;

    private Long durationMinutes;
    private Long backupSetId;
    private Long planUid;
    private Long destinationGuid;

    public PauseBackupRequestMessage() {
    }

    public PauseBackupRequestMessage(final Long durationMinutes, final Long backupSetId, final Long planUid, final Long destinationGuid) {
        this.durationMinutes = durationMinutes;
        this.backupSetId = backupSetId;
        this.planUid = planUid;
        this.destinationGuid = destinationGuid;
    }

    public Long getDurationMinutes() {
        return durationMinutes;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public Long getPlanUid() {
        return planUid;
    }

    public Long getDestinationGuid() {
        return destinationGuid;
    }

    @Override
    public String toJson() {
        // Serialises this object with a serializer built by RestJsonBuilder instead of the
        // inherited toJson.
        return new RestJsonBuilder().create().toJson(this);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Appends the four values to the superclass text, with a null value printed as "null";
        // planUid is read directly but holds the same value as getPlanUid.
        return super.toString() + " durationMinutes=" + getDurationMinutes() + " backupSetId=" + getBackupSetId() + " planUid=" + planUid
                + " destinationGuid=" + getDestinationGuid();
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException for any other type; copies all four values.
        final PauseBackupRequestMessage msg = (PauseBackupRequestMessage) o;
        durationMinutes = msg.getDurationMinutes();
        backupSetId = msg.getBackupSetId();
        planUid = msg.getPlanUid();
        destinationGuid = msg.getDestinationGuid();
    }

}
