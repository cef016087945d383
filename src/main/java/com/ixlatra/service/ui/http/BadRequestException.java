package com.ixlatra.service.ui.http;

import com.renrilin.core.CommandException;

/**
 * Use this w/ any request handler that deems the request invalid and results in a Bad Request error to the UI client.
 * <p>
 * CommandExceptions are caught and returned to the client as "error" responses.
 */
public class BadRequestException extends CommandException {

    /**
     * For CommandException.
     */
    private static final long serialVersionUID = 9061908927884316667L;

    /**
     * AHttpHandler answers every BadRequestException with 400 and the enum as the error. The other
     * constructors use BAD_REQUEST as the error.
     */
    public BadRequestException(final Enum<?> error) {
        super(error, "Bad request");
    }

    public BadRequestException(final String msg, final Exception e) {
        super(IHttpConstants.Error.BAD_REQUEST, msg, e);
    }

    public BadRequestException(final String msg) {
        super(IHttpConstants.Error.BAD_REQUEST, msg);
    }
}
