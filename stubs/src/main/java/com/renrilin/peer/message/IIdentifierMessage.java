// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * The legacy messages of the identify handshake.
 */
public interface IIdentifierMessage extends IMessage {
}
