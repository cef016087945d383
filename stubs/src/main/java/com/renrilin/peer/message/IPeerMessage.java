// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.peer.RemotePeer;

/**
 * A legacy message received from a peer; {@link com.renrilin.messaging.message.Message} implements both methods.
 */
public interface IPeerMessage extends IMessage {

    RemotePeer getRemotePeer();

    long getRemoteGuid();
}
