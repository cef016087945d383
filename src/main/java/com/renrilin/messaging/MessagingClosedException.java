package com.renrilin.messaging;

/**
 * Thrown when a message is sent on a session or channel that is already closed.
 */
public class MessagingClosedException extends MessageException {

    private static final long serialVersionUID = 1L;

    public MessagingClosedException(String message) {
        super(message);
    }
}
