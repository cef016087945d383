/*
 * Decides whether a proto message may be handled, based on its options and its sender. For
 * example, a message whose options report isPrivileged as null is treated as privileged, so it
 * passes only if the sender's GUID equals the GUID of the social model's getCPC() or the social
 * model reports it as a provider authority.
 */
package com.renrilin.service;

import com.ixlatra.service.CPService;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.peer.RemotePeer;

import org.apache.commons.lang3.ObjectUtils;

import java.util.Objects;

/**
 *
 * This class resolves whether an incoming message has the permissions to send the given message type.
 */
public class MessageValidator {

    private final CPService service;

    public MessageValidator(CPService service) {
        this.service = service;
    }

    /**
     *  Determine is if the given message can be handled by the service. If the message is flagged as "privileged",
     *  then it must be sent from an authority server to be handled.
     *
     * @param wrapper the message wrapper.
     * @return true if the message type can be handled. False if it cannot and the remote peer is untrusted.
     */
    public boolean validateMessage(ProtoWrapper wrapper) {

        // A message with no options at all is accepted without looking at the peer.
        if (Objects.isNull(wrapper.getMessageOptions())) {
            return true;
        }

        // A missing privileged flag defaults to true, so unmarked options are treated as
        // privileged.
        boolean isPrivileged = (boolean) ObjectUtils.defaultIfNull(wrapper.getMessageOptions().isPrivileged(), true);

        // if this message does not require the remote peer to be trusted, return true
        // if no message options defined, it returns true too.
        if (!isPrivileged) {
            return true;
        }

        RemotePeer peer = RemotePeer.from(wrapper);
        boolean isOwnAuthority = this.service.getModel().getSocial().getCPC().getGuid() == peer.getGuid();
        boolean isAuthority = this.service.getModel().getSocial().isProviderAuthority(peer.getGuid());
        return isOwnAuthority || isAuthority;
    }
}
