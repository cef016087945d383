package com.renrilin.messaging.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.peer.exception.PeerException;

/**
 * What message senders need of the peer layer.
 */
public interface IPeerLayer {

    PeerGroup getPeerGroup();

    /**
     * Sends to the peer of the guid: false when the layer knows no such peer.
     */
    boolean sendMessage(long guid, ProtoWrapper message) throws PeerException;

    boolean sendMessage(ComputerGuid guid, ProtoWrapper message) throws PeerException;
}
