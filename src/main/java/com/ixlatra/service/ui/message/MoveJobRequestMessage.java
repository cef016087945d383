/*
 * Carries a request to move a copy job to a new archive location, answered with a
 * CopyJobResponseMessage and routed to MoveJobRequestMessageHandler by its annotations. The no-arg
 * constructor leaves both fields null until fromObject or setJob fills them.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.http.messageHandler.MoveJobRequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;

@RequestMessageHandler(MoveJobRequestMessageHandler.class)
@ResponseType(CopyJobResponseMessage.class)
public class MoveJobRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    /**
     * Also serves as the remote id through getRemoteId, so changing this constant changes the
     * message's wire identity.
     */
    private static final long serialVersionUID = -2462643598789428253L;

    private SourceManifestCopyJob job;
    private String newArchiveLocation;

    public MoveJobRequestMessage() {
    }

    public MoveJobRequestMessage(SourceManifestCopyJob job, String newArchiveLocation) {
        this.job = job;
        this.newArchiveLocation = newArchiveLocation;
    }

    public SourceManifestCopyJob getJob() {
        return job;
    }

    public void setJob(SourceManifestCopyJob job) {
        this.job = job;
    }

    public String getNewArchiveLocation() {
        return this.newArchiveLocation;
    }

    @Override
    public void fromObject(final Object o) {
        // The cast throws ClassCastException if o is any other message type; both fields are then
        // copied by reference, not cloned.
        MoveJobRequestMessage msg = (MoveJobRequestMessage) o;
        job = msg.job;
        newArchiveLocation = msg.newArchiveLocation;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
