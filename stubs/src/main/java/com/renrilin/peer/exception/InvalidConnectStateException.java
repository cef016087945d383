// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.exception;

/**
 * A connect or authentication step was asked of a peer in a state that does not allow it.
 */
public class InvalidConnectStateException extends PeerException {

    private static final long serialVersionUID = 1L;

    public InvalidConnectStateException(String message, Object... args) {
        super(message, args);
    }
}
