package com.ixlatra.service.ui.http;

import com.renrilin.core.CommandException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Interface for the HTTP handler
 */
public interface IHttpHandler {

    /**
     * Process the request and return a response.
     *
     * @param req
     *        the HTTP request that triggered this method for a response
     * @return the HTTP response for the passed in request to return to the client
     * @throws CommandException
     *         if there is a need to return an error code that is not a 200
     * @throws InterruptedException
     *         if interrupted while waiting for a response
     */
    public HttpResponse getResponse(HttpServletRequest req) throws CommandException, InterruptedException;

}
