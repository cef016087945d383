/*
 * Returns the app config's migration settings as JSON on GET. The Gson is built once in the
 * constructor after the builder is told to exclude "publish", so every response goes through that
 * exclusion.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.MigrationConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.google.gson.Gson;

public class MigrationConfigRestHandler extends ARestHandler {
    private static final long serialVersionUID = 5849120998310341415L;
    private final Gson gson;

    public MigrationConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        jsonBuilder.excludeFields("publish");
        this.gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(String id, final QueryParams queryParams) throws CommandException {
        // The config is read on each request, so later config changes show up in the next
        // response.
        MigrationConfig migrationConfig = getConfig().migrationConfig;
        String json = gson.toJson(migrationConfig);
        return new HttpResponse(json);
    }
}
