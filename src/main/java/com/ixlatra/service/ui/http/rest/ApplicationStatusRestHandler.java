package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.service.app.ApplicationStatusMessageBuildCmd;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

/**
 * GET endpoint that returns the application status message as JSON. Other verbs keep the base
 * class's MethodNotAllowed response.
 */
public class ApplicationStatusRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4781629108678014238L;

    private final Gson gson;

    public ApplicationStatusRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        gson = new RestJsonBuilder().create();
    }

    // Intentionally blank: we don't need to verify authorization; we are only
    // building a very concise message about application status and that is safe to
    // send even if we're not logged in
    @Override
    protected void checkAuthorized(final HttpServletRequest request) throws UnauthorizedException {

    }

    /**
     * The status message is built anew by a command on every request. The Gson instance is shared
     * across requests.
     */
    @Override
    public HttpResponse get(final String id, final QueryParams queryParams) throws CommandException {
        final ApplicationStatusMessage response = runtime.run(new ApplicationStatusMessageBuildCmd());
        final String jsonResponse = gson.toJson(response);
        return new HttpResponse(jsonResponse);
    }

}
