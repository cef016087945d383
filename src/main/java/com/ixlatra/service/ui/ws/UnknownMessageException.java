package com.ixlatra.service.ui.ws;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A websocket message of a type that has no handler. The message may hold {} placeholders; a trailing throwable argument becomes the cause.
 */
public class UnknownMessageException extends Exception {

    private static final long serialVersionUID = -399290702432831297L;

    public UnknownMessageException(String message, Object... args) {
        this(new ParameterizedMessage(message, args));
    }

    private UnknownMessageException(ParameterizedMessage message) {
        super(message.getFormattedMessage(), message.getThrowable());
    }
}
