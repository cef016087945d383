/*
 * Sends protobuf messages to peers through the peer layer. It tries the peer's own GUID first,
 * then a split-authority GUID, then a destination GUID mapped by the peer network. Fire-and-forget
 * sends wrap the message with ProtoFactory and report whether the peer layer accepted it.
 * sendRequest instead resolves a RemotePeer, connecting the CPC when the target is the authority,
 * and blocks on a BlockingRequester for the default wait time. setPeerLayer must be called before
 * the GUID-routed paths are used, since they dereference the peer layer.
 */
package com.renrilin.service.peer;

import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.exception.PeerException;
import com.google.common.base.Preconditions;
import com.google.protobuf.Message;

import java.util.Collection;

/**
 * This is the default message sender that encapsulates the details of sending messages to a remote peer.
 * 
 */
public class DefaultMessenger implements IMessenger {
    private static final Logger log = LoggerFactory.getLogger(DefaultMessenger.class);
    /**
     * Wait time handed to every BlockingRequester created in sendRequest.
     */
    private static final long DEFAULT_TIMEOUT_VALUE = 30000L;
    /**
     * Null until setPeerLayer is called; the send and lookup helpers throw NullPointerException if
     * they are used before then.
     */
    private IPeerLayer peerLayer; /* set after construction via setPeerLayer */
    private final PeerNetwork peerNetwork;
    private final PeerController peerController;

    public DefaultMessenger(final PeerNetwork peerNetwork, final PeerController controller) {
        this.peerNetwork = peerNetwork;
        this.peerController = controller;
    }

    /**
     * Fallback chain: the direct GUID is tried first. The split-authority GUID is tried only if
     * the direct send reports not sent, and the destination GUID only if no split GUID is mapped.
     * For example, if the direct send fails and a split GUID exists, its result is final even when
     * false, and the destination is never tried.
     */
    private boolean send(ComputerGuid peerGuid, ProtoWrapper protoWrapper) throws PeerException {
        Preconditions.checkNotNull(peerGuid);
        boolean sent = peerLayer.sendMessage(peerGuid, protoWrapper);
        if (sent) {
            // Message sent do not need to continue
            return true;
        }
        // This is where we attempt to get the proxied target
        Long splitPeerGuid = peerNetwork.getSplitAuthorityGuidForNodeGuid(peerGuid);
        if (splitPeerGuid != null) {
            // This will return false if the split peer is not found
            return peerLayer.sendMessage(splitPeerGuid.longValue(), protoWrapper);
        }

        // Maybe the peer is disconnected and it is now a source/target destination
        DestinationGuid destinationGuid = peerNetwork.getDestinationForNodeGuid(peerGuid);
        // Third and last fallback, reached only when no split-authority GUID is mapped.
        if (destinationGuid != null) {
            // Primitive is important so long doesn't get boxed to Long
            return peerLayer.sendMessage(destinationGuid.asPrimitive(), protoWrapper);
        }
        // No route was found, so this returns false rather than throwing.
        return false;
    }

    /**
     * Uses the same lookup order as the private send, but yields a RemotePeer object. It returns
     * null when none of the three GUIDs resolves to a peer.
     */
    private RemotePeer getRemotePeer(ComputerGuid peerGuid) {
        RemotePeer peer = peerLayer.getPeerGroup().getPeer(peerGuid);
        if (peer != null) {
            return peer;
        }

        // Get the split auth peer, if any
        Long splitPeerGuid = peerNetwork.getSplitAuthorityGuidForNodeGuid(peerGuid);
        if (splitPeerGuid != null) {
            // This will return null if the split peer is not found
            return peerLayer.getPeerGroup().getPeer(splitPeerGuid.longValue());
        }

        // Maybe the peer is disconnected and it is now a source/target destination
        DestinationGuid destinationGuid = peerNetwork.getDestinationForNodeGuid(peerGuid);
        if (destinationGuid != null) {
            // Primitive is important so long doesn't get boxed to Long
            return peerLayer.getPeerGroup().getPeer(destinationGuid.asPrimitive());
        }
        return null;
    }

    /**
     * Must be called after construction and before any GUID-routed send or peer lookup.
     */
    public void setPeerLayer(IPeerLayer peerLayer) {
        this.peerLayer = peerLayer;
    }

    @Override
    public boolean send(ComputerGuid peerGuid, Message message) throws PeerException {
        // The GUID is null-checked inside the private send; the message is checked here, before it
        // is wrapped.
        Preconditions.checkNotNull(message);
        return send(peerGuid, ProtoFactory.wrapMessage(message));
    }

    @Override
    public boolean sendDiscardable(ComputerGuid peerGuid, Message message) {
        Preconditions.checkNotNull(message);
        try {
            // The message is wrapped as discardable. A PeerException is logged and turned into
            // false instead of propagating.
            return send(peerGuid, ProtoFactory.wrapDiscardableMessage(message));
        } catch (PeerException e) {
            log.info("Ignoring PeerException for Discardable message {}", e);
            return false;
        }
    }

    @Override
    public boolean safeSend(ComputerGuid peerGuid, Message message) {
        Preconditions.checkNotNull(message);
        try {
            // Delegates to the throwing send and maps a PeerException to false. Only unchecked
            // exceptions, such as a null GUID failing its precondition, still escape.
            return send(peerGuid, message);
        } catch (PeerException e) {
            log.warn("Unable to send message to {}", peerGuid, e);
            return false;
        }
    }

    @Override
    public int broadcast(Collection<ComputerGuid> peerGuids, Message message) {
        Preconditions.checkNotNull(message);
        int numSent = 0;
        // Counts only sends that return true. A false return or a PeerException for one GUID skips
        // that GUID without stopping the loop. For example, three GUIDs where one is unknown and
        // one throws give a count of 1.
        for (ComputerGuid guid : peerGuids) {
            boolean sent;
            try {
                sent = send(guid, ProtoFactory.wrapMessage(message));
                if (sent) {
                    numSent++;
                }
            } catch (PeerException e) {
                log.warn("Unable to send message to {}", guid, e);
            }
        }
        return numSent;
    }

    @Override
    public <Response extends Message> Response sendRequest(ComputerGuid peerGuid, Message message, Class<? extends Response> respType) {
        Preconditions.checkNotNull(peerGuid);
        Preconditions.checkNotNull(message);
        // Unlike send, this path needs a RemotePeer object, because BlockingRequester is given the
        // peer directly.
        RemotePeer peer = connectPeer(peerGuid);
        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return null;
        }
        // Relies on wrapMessage producing a RequestProtoWrapper for request messages.
        RequestProtoWrapper requestWrapper = (RequestProtoWrapper) ProtoFactory.wrapMessage(message);
        // Telemetry is switched off by passing a no-op telemeter.
        BlockingRequester<RequestProtoWrapper, ResponseProtoWrapper> requester = new BlockingRequester<RequestProtoWrapper, ResponseProtoWrapper>(peer, requestWrapper, (Class) respType, MessageHandlingTelemeter.noOpTelemeter());
        requester.setWaitTime(DEFAULT_TIMEOUT_VALUE);
        // Blocks the calling thread on the requester. A null wrapper means no usable response, and
        // the requester's result is logged to show why.
        ResponseProtoWrapper wrappedResponse = requester.sendAndBlock();
        if (wrappedResponse != null) {
            // This is an unchecked cast to the caller's response type, so a mismatched respType
            // shows up as a ClassCastException where the caller uses the value.
            Response r = (Response) wrappedResponse.getMessage();
            log.debug("Received blocking response");
            log.trace(r.toString());
            return r;
        } else {
            log.warn("AUTH: Received {} result from {} request.", requester.getResult(), message.getClass().getSimpleName());
            return null;
        }
    }

    private RemotePeer connectPeer(final ComputerGuid peerGuid) {
        // Requests to the current authority go through the peer controller's CPC connection
        // instead of a peer-group lookup.
        if (peerGuid.equals(peerNetwork.getAuthority().getGuid())) {
            return peerController.connectCPC(true);
        }

        final RemotePeer peer = getRemotePeer(peerGuid);
        // An unknown non-authority peer is logged here, then sendRequest logs it again and returns
        // null.
        if (peer == null) {
            log.warn("Unable to connect, unknown peer {}", peerGuid);
            return null;
        }

        return peer;
    }
}
