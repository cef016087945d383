/*
 * CommandException raised when endpoint authentication fails.
 */
package com.renrilin.service;

import com.renrilin.core.CommandException;

public class EndpointAuthenticationFailedException extends CommandException {

    private static final long serialVersionUID = -2956845790012486158L;

    public EndpointAuthenticationFailedException(String message) {
        // Passes an empty argument array, so the message goes through without format arguments.
        super(message, new Object[0]);
    }

    public EndpointAuthenticationFailedException(String str, Object... args) {
        super(str, args);
    }

}
