package com.renrilin.service.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.peer.exception.PeerException;
import com.google.protobuf.Message;

import java.util.Collection;

/**
 * This interface can be used to send messages to connected peers.
 * 
 */
public interface IMessenger {

    /**
     * Sends a message to the peer designated by the guid with reliable delivery.
     * 
     * @return True if the message is delivered to the peer.
     * @throws PeerException
     */
    boolean send(ComputerGuid peerGuid, Message message) throws PeerException;

    /**
     * Sends a message to the peer designated the given guid without reliable delivery.
     * 
     * @return True if the message is delivered to the peer.
     */
    boolean sendDiscardable(ComputerGuid peerGuid, Message message);

    /**
     * Send a message without throwing an exception over to the node designated by the guid. If a peer node with the
     * given guid cannot be found this method will not send and will return false.
     * 
     * @return True if the message is delivered to the peer.
     */
    boolean safeSend(final ComputerGuid peerGuid, final Message message);

    /**
     * Sends a message to each peer guid in the list of peers.
     * 
     * @return Total number of messages sent.
     */
    int broadcast(Collection<ComputerGuid> peerGuids, Message message);

    /**
     * Sends a message to the peer and waits for a response for a reasonable amount of time.
     * 
     * @return Response from the peer.
     */
    <Response extends Message> Response sendRequest(ComputerGuid peerGuid, Message message, Class<? extends Response> respType);

}
