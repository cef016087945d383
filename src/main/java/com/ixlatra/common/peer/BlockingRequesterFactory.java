package com.ixlatra.common.peer;

import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

/**
 * Makes the blocking requesters of the authorizer; replaceable so tests can answer requests.
 */
public class BlockingRequesterFactory {

    /**
     * Raw, so the caller's variable gives the response type.
     */
    @SuppressWarnings("rawtypes")
    public BlockingRequester create(RemotePeer peer, Object request, MessageHandlingTelemeter telemeter) {
        return new BlockingRequester<>(peer, request, telemeter);
    }
}
