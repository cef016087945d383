// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.exception;

/**
 * An agent failed to tear down on a session that ended.
 */
public class AgentTearDownException extends PeerException {

    private static final long serialVersionUID = 1L;

    public AgentTearDownException(String message, Object... args) {
        super(message, args);
    }
}
