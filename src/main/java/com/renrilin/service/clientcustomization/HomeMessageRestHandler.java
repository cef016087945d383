/*
 * Exposes the home message over REST. GET returns the HTML built by HomeMessageGetApiCmd with an
 * HTML UTF-8 content type, or throws NotFoundException when there is none. PUT can set the
 * dont-show-again flag through HomeMessageDontShowAgainApiCmd.
 */
package com.renrilin.service.clientcustomization;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.NotFoundException;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.renrilin.core.CommandException;
import com.google.common.net.MediaType;
import com.google.gson.JsonParseException;

import java.util.Optional;

public class HomeMessageRestHandler extends ARestHandler {

    private static final long serialVersionUID = 1L;
    private static final String DONT_SHOW_AGAIN = "dontShowAgain";

    public HomeMessageRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws CommandException {
        Optional<String> html = runtime.run(new HomeMessageGetApiCmd());
        if (!html.isPresent()) {
            throw new NotFoundException("No custom home message");
        }

        HttpResponse response = new HttpResponse(html.get());
        response.setContentType(MediaType.HTML_UTF_8);
        return response;
    }

    @Override
    public HttpResponse put(String id, BodyParams params) throws CommandException, JsonParseException {
        // Only a true value runs the command; false leaves storage unchanged, and the reply is an
        // empty JSON object in both cases.
        if (params.getBoolean(DONT_SHOW_AGAIN)) {
            runtime.run(new HomeMessageDontShowAgainApiCmd(true));
        }

        return new HttpResponse("{}");
    }

}
