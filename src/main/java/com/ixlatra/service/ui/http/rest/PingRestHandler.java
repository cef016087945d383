/*
 * Answers GET with a fixed empty success response so a client can check that the service is up. No
 * authorization check runs, the id and query are ignored, and the handler passes Level.TRACE to
 * the base constructor as its third argument.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;

/**
 * Endpoint that answers with an empty success response to show the service is reachable.
 */
public class PingRestHandler extends ARestHandler {

    private static final Logger log = LoggerFactory.getLogger(LogRestHandler.class, "HTTP:: ");

    public PingRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer, Level.TRACE);
    }

    @Override
    protected void checkAuthorized(HttpServletRequest req) throws UnauthorizedException {
        // nothing to do
    }

    @Override
    public HttpResponse get(String id, final QueryParams queryParams) throws CommandException {
       // Returns the shared IHttpConstants response object without reading any app state.
       return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

}
