package com.ixlatra.service.ui.http;

import com.renrilin.core.CommandException;

/** Exception thrown when a request for an authorization restricted resource is not authorized. */
public class UnauthorizedException extends CommandException {

    private static final long serialVersionUID = 7893268609729184558L;

    /**
     * Error type and text are fixed, so every instance reports UNAUTHORIZED identically.
     */
    public UnauthorizedException() {
        super(IHttpConstants.Error.UNAUTHORIZED, "Unauthorized");
    }
}
