// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.exception;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * The peer has no open session to send on. Unchecked: any send, and any handler that sends, may meet it.
 */
public class PeerUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PeerUnavailableException(String message, Object... args) {
        this(new ParameterizedMessage(message, args));
    }

    private PeerUnavailableException(ParameterizedMessage message) {
        super(message.getFormattedMessage(), message.getThrowable());
    }
}
