// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.exception;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A failure of the peer layer. The message may hold "{}" placeholders filled from the arguments; a trailing
 * Throwable argument becomes the cause.
 */
public class PeerException extends Exception {

    private static final long serialVersionUID = 1L;

    public PeerException(String message, Object... args) {
        this(new ParameterizedMessage(message, args));
    }

    private PeerException(ParameterizedMessage message) {
        super(message.getFormattedMessage(), message.getThrowable());
    }
}
