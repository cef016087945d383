/*
 * Serves the peer-connection section of the service configuration. GET returns the live section as
 * JSON. PUT reads the body as a raw JsonObject to see which keys were sent and as a
 * ServicePeerConfig for typed values, then copies only authority, useProxy and remotePACFileUrl
 * when present. It then saves the configuration and writes a history entry. This class does not
 * override checkAuthorized, so GET goes through the base handler's check.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class ServicePeerConfigRestHandler extends ARestHandler {
    private static final long serialVersionUID = -6976367500881510648L;

    private final Gson gson;

    public ServicePeerConfigRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // Only "publish" is excluded here, so the GET output holds all other peer settings.
        jsonBuilder.excludeFields("publish");
        gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(final String id, final QueryParams query) throws CommandException {
        final ServicePeerConfig servicePeerConfig = getConfig().servicePeer;
        final String json = gson.toJson(servicePeerConfig);
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse put(final String id, final BodyParams params) throws CommandException, JsonParseException {
        // Used only to test which keys are present, so a setting left out of the body stays
        // untouched.
        final JsonObject jsonObject = new JsonParser().parse(params.getRawJson()).getAsJsonObject();

        final ServicePeerConfig servicePeerUpdate = gson.fromJson(params.getRawJson(), ServicePeerConfig.class);
        final ServicePeerConfig servicePeer = getConfig().servicePeer;

        // For example, a body of {"useProxy": true} updates useProxy alone, and authority and the
        // PAC file URL keep their values.
        if ( jsonObject.has("authority") ) {
            final AuthorityLocation newValue = servicePeerUpdate.authority.getValue();
            servicePeer.authority.setValue(newValue);
        }
        if ( jsonObject.has("useProxy") ) {
            final Boolean newValue = servicePeerUpdate.useProxy.getValue();
            servicePeer.useProxy.setValue(newValue);
        }
        if ( jsonObject.has("remotePACFileUrl") ) {
            final String newValue = servicePeerUpdate.remotePACFileUrl.getValue();
            servicePeer.remotePACFileUrl.setValue(newValue);
        }

        // The configuration is saved and logged after every PUT, even when no recognised key was
        // present.
        app.saveConfig();
        HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");
        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
