/*
 * Serves GET requests by turning the application model's social network data into JSON. The id and
 * query parameters are ignored. One Gson instance is built in the constructor and reused for every
 * request.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.google.gson.Gson;

public class SocialNetworkRestHandler extends ARestHandler {

    private static final long serialVersionUID = 2010679278583760217L;
    private final Gson gson;

    public SocialNetworkRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // Asks the builder to leave fields named publish out of the serialized model.
        jsonBuilder.excludeFields("publish");
        gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws CommandException {
        SocialNetworkModel snm = app.getModel().getSocial();
        String json = gson.toJson(snm);
        return new HttpResponse(json);
    }
}
