package com.ixlatra.service.ui.http;

import com.renrilin.core.CommandException;

/** Exception that is thrown in the event that the HTTP method was not allowed for a given resource. */
public class MethodNotAllowedException extends CommandException {

    private static final long serialVersionUID = 20854350006819824L;

    /**
     * The error type is always METHOD_NOT_ALLOWED; only the message text varies per call.
     */
    public MethodNotAllowedException(String msg) {
        super(IHttpConstants.Error.METHOD_NOT_ALLOWED, msg);
    }
}
