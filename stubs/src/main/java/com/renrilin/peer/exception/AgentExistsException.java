// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.exception;

/**
 * An agent of the same class is already registered with the peer layer.
 */
public class AgentExistsException extends PeerException {

    private static final long serialVersionUID = 1L;

    public AgentExistsException(String message, Object... args) {
        super(message, args);
    }
}
