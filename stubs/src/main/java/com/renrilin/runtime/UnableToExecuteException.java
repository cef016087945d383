// Stand-in for the vendor's command runtime, written from its callers: a command the runtime could not start.
package com.renrilin.runtime;

import com.renrilin.core.CommandException;

public class UnableToExecuteException extends CommandException {
    private static final long serialVersionUID = 1L;

    public UnableToExecuteException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
