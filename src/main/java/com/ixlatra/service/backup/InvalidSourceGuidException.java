package com.ixlatra.service.backup;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A source device guid that is not in the social network.
 */
public class InvalidSourceGuidException extends Exception {

    private static final long serialVersionUID = -5412990321478867716L;

    public InvalidSourceGuidException(String message, Object... args) {
        super(ParameterizedMessage.format(message, args));
    }
}
