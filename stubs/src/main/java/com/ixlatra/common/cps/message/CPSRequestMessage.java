// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cps.message;

import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.peer.RemotePeer;

/**
 * Base of the requests the authority sends to this device; answered with reply.
 */
public abstract class CPSRequestMessage extends RequestMessage implements ICPCSourceMessage {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(CPSRequestMessage.class);

    /**
     * Sends the response, with this request's id, back to the peer the request came from.
     */
    public void reply(IResponseMessage response) {
        response.setRequestId(getRequestId());
        final RemotePeer peer = getRemotePeer();
        try {
            peer.sendMessage(response);
        } catch (Exception e) {
            log.warn("Unable to reply to {} from {}", this, peer, e);
        }
    }
}
