package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;

/**
 * Handles the initial request from the UI to kick off the move job and, while doing
 * that, replaces the job with a new one built from its source & target GUIDs.
 */
public class MoveJobRequestMessageHandler implements IRequestMessageHandler {
    
    @Override
    public void handle(IMessage request, IApiClientRuntime runtime) {
        // Only the source and target GUIDs are carried over. Every other field of the job sent by
        // the client is discarded.
        final MoveJobRequestMessage msg = (MoveJobRequestMessage) request;
        final long srcGuid = msg.getJob().getSourceGuid();
        final long tgtGuid = msg.getJob().getTargetGuid();
        final SourceManifestCopyJob newJob = new SourceManifestCopyJob(srcGuid, tgtGuid);

        msg.setJob(newJob);
    }
}
