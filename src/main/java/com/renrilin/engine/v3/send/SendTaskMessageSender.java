/*
 * Turns a FileDataDelivery into a protobuf message through an adapter, wraps it with ProtoFactory
 * and sends it to one remote peer. Conversion runs in the calling thread, and crypto or peer
 * exceptions reach the caller.
 */
package com.renrilin.engine.v3.send;

import com.renrilin.crypto.CryptoException;
import com.renrilin.engine.v3.messages.BackupV3MessageAdapter;
import com.renrilin.engine.v3.messages.FileDataDelivery;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.google.protobuf.Message;

/**
 * Converts a FileDataDelivery into its proto message and sends that message to the remote peer.
 */
public class SendTaskMessageSender {
    private static Logger log = LoggerFactory.getLogger(SendTaskMessageSender.class, "V3E::");
    private final RemotePeer remotePeer;
    private final BackupV3MessageAdapter adapter;

    public SendTaskMessageSender(RemotePeer remotePeer) {
        this.remotePeer = remotePeer;
        // The method reference lets the adapter ask the peer for its session each time it needs
        // one, instead of holding a session taken at construction.
        this.adapter = new BackupV3MessageAdapter(remotePeer::getSession);
    }

    public void convertAndSend(FileDataDelivery delivery) throws CryptoException, PeerException, PeerUnavailableException {
        log.debug("Sending FileDataDelivery with {} FileDataItems", delivery.getFileDataItems().size());
        Message proto = adapter.toProto(delivery);
        remotePeer.sendMessage(ProtoFactory.wrapMessage(proto));
    }

    public RemotePeer getTargetPeer() {
        return this.remotePeer;
    }
}
