// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.exception;

/**
 * An agent failed to start on a session; the session is closed.
 */
public class AgentStartUpException extends PeerException {

    private static final long serialVersionUID = 1L;

    public AgentStartUpException(String message, Object... args) {
        super(message, args);
    }
}
