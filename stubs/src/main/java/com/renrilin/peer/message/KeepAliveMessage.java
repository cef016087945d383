// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * Sent by a peer to keep an idle connection open.
 */
public class KeepAliveMessage extends EmptyMessage implements IPeerMessage {

    private static final long serialVersionUID = 1L;
}
