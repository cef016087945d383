/*
 * Bad-request exception for request parameters that fail to parse. The no-argument constructor
 * uses a fixed generic message, and the other constructors pass a message and an optional cause on
 * to BadRequestException.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.ui.http.BadRequestException;

public class RequestParamException extends BadRequestException {
    private static final long serialVersionUID = -3136613616805070098L;

    public RequestParamException() {
        super("Failed to parse get/post request parameters");
    }

    public RequestParamException(final String message) {
        super(message);
    }

    public RequestParamException(final String message, final Exception cause) {
        super(message, cause);
    }
}
