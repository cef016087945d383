/*
 * Reads and updates the service configuration. GET serialises the whole config, minus the sections
 * excluded in the constructor. PUT parses the body twice: once as a raw tree to learn which keys
 * were sent, and once into ServiceConfig to get their values. It then copies only userIdleDelay
 * and systrayOnStartup onto the live config and saves it.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.ServiceConfig;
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
import com.google.gson.JsonParser;

public class GeneralSettingsRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4109186362256896561L;
    private final Gson gson;

    public GeneralSettingsRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        //exclude these config sections from the JSON
        jsonBuilder.excludeFields("publish", "serviceUI", "servicePeer", "serviceBackup", "socialNetwork");
        this.gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) {
        String json = this.gson.toJson(getConfig());
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse put(String id, BodyParams params) throws CommandException {
        //call raw parse to see which keys the update attempt contains
        JsonObject jsonObject = new JsonParser().parse(params.getRawJson()).getAsJsonObject();
        //call GSON parse to set the actual updates
        ServiceConfig configUpdate = this.gson.fromJson(params.getRawJson(), ServiceConfig.class);
        ServiceConfig config = getConfig();

        // Checking the raw keys stops a partial body such as {"systrayOnStartup":true} from
        // overwriting userIdleDelay with whatever the parsed object holds for a field that was
        // never sent.
        if (jsonObject.has("userIdleDelay")) {
            Long newValue = configUpdate.userIdleDelay.getValue();
            config.userIdleDelay.setValue(newValue);
        }

        if (jsonObject.has("systrayOnStartup")) {
            Boolean newValue = configUpdate.systrayOnStartup.getValue();
            config.systrayOnStartup.setValue(newValue);
        }

        // The save and the history entry happen even when neither key was present in the body.
        this.app.saveConfig();
        HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;

    }
}
