/*
 * Returns the social network section of the service configuration as JSON through a Gson built
 * with "publish" excluded. It serializes the live section on each GET and defines no update method
 * of its own.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.SocialNetworkConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.google.gson.Gson;

public class SocialNetworkConfigRestHandler extends ARestHandler {
    private static final long serialVersionUID = 2010679278583760217L;

    private final Gson gson;

    public SocialNetworkConfigRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // Same exclusion as the peer config handler, so the output holds every other social
        // network field.
        jsonBuilder.excludeFields("publish");
        gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(final String id, final QueryParams queryParams) throws CommandException {
        final SocialNetworkConfig socialNetwork = getConfig().socialNetwork;
        final String json = gson.toJson(socialNetwork);
        return new HttpResponse(json);
    }
}
