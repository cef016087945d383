/*
 * Signals a missing resource as a CommandException carrying Error.NOT_FOUND, with either a
 * caller-supplied message or the default text Not Found.
 */
package com.ixlatra.service.ui.http;

import com.renrilin.core.CommandException;

/** Exception thrown when the resource was not found. */
public class NotFoundException extends CommandException {

    private static final long serialVersionUID = -1001673010185497706L;

    public NotFoundException(String msg) {
        super(IHttpConstants.Error.NOT_FOUND, msg);
    }

    public NotFoundException() {
        super(IHttpConstants.Error.NOT_FOUND, "Not Found");
    }
}
