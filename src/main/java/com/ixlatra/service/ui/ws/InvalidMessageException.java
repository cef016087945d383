package com.ixlatra.service.ui.ws;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A websocket frame that is not a well-formed message. The message may hold {} placeholders; a trailing throwable argument becomes the cause.
 */
public class InvalidMessageException extends Exception {

    private static final long serialVersionUID = 1294483978495424096L;

    public InvalidMessageException(String message, Object... args) {
        this(new ParameterizedMessage(message, args));
    }

    private InvalidMessageException(ParameterizedMessage message) {
        super(message.getFormattedMessage(), message.getThrowable());
    }
}
