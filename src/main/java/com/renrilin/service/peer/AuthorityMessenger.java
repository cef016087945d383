/*
 * Wraps an AuthorizedMessageSender so that every request and message goes to the peer network's
 * current authority. The authority GUID is looked up again on each call rather than stored at
 * construction, so a change of authority takes effect on the next send.
 */
package com.renrilin.service.peer;

import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.peer.exception.PeerException;
import com.google.protobuf.Message;

/**
 * Convenience utility class that defaults the destination to the authority on all methods.
 * 
 */
public class AuthorityMessenger {
    private final AuthorizedMessageSender messenger;
    private final PeerNetwork peerNetwork;

    public AuthorityMessenger(final AuthorizedMessageSender messenger, final PeerNetwork peerNetwork) {
        this.messenger = messenger;
        this.peerNetwork = peerNetwork;
    }

    private ComputerGuid getAuthority() {
        return peerNetwork.getAuthority().getGuid();
    }

    public <Response extends Message> Response sendRequest(final Message message, final Class<? extends Response> respType) {
        return messenger.sendRequest(getAuthority(), message, respType);
    }

    public void sendMessage(final Message message) throws PeerException {
        messenger.send(getAuthority(), message);
    }

    /**
     * Unlike sendMessage, a PeerException is caught inside the sender's safeSend. The sender's
     * boolean result is discarded here.
     */
    public void safeSendMessage(final Message message) {
        messenger.safeSend(getAuthority(), message);
    }
}
