/*
 * Accepts POSTed content-view events and always replies with the JSON object {"Accepted":true}.
 * The request body and the servlet request are never read, and any authorization handling comes
 * from ARestHandler.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

public class ContentViewEventRestHandler extends ARestHandler {

    private static final long serialVersionUID = 862213896560922195L;
    private static final Logger log = LoggerFactory.getLogger(ContentViewEventRestHandler.class);

    public ContentViewEventRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws CommandException, JsonParseException {
        // The reply is built as a JsonObject, so its key is exactly "Accepted" whatever settings
        // the RestJsonBuilder Gson uses.
        JsonObject jsonResponse = new JsonObject();
        jsonResponse.addProperty("Accepted", true);
        return new HttpResponse(jsonResponse.toString());
    }
}
