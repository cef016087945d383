/*
 * Serves the UI section of the service configuration. GET returns the live section as JSON, and
 * PUT copies showFullFilePath, autoLogin and locale when their keys are present in the body. When
 * autoLogin is in the body, PUT also sets or clears the stored auto-login password hash, taking
 * the hash from the offline password hash repository and never from the request. Each PUT ends by
 * saving the configuration and writing a history entry.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class ServiceUIConfigRestHandler extends ARestHandler {
    private static final long serialVersionUID = 120925220629553697L;

    private final Gson gson;

    public ServiceUIConfigRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // The stored password hash and the service host and port are among the names excluded from
        // this handler's Gson.
        jsonBuilder.excludeFields("publish", "autoLoginPasswordHash", "serviceHost", "servicePort");
        gson = jsonBuilder.create();
    }

    /**
     * Get the UI configuration.
     */
    @Override
    public HttpResponse get(final String id, final QueryParams queryParams) {
        final ServiceUIConfig uiConfig = getConfig().serviceUI;
        final String json = gson.toJson(uiConfig);
        return new HttpResponse(json);
    }

    /**
     * Allow updating the UI configuration
     *
     * @param id
     * @param params
     * @return IHttpConstants.SUCCESS_EMPTY_RESPONSE
     * @throws CommandException
     * @throws JsonParseException
     */
    @Override
    public HttpResponse put(final String id, BodyParams params) throws CommandException, JsonParseException {
        // The raw tree tells which keys were sent, and the typed parse below supplies their
        // values.
        final JsonObject jsonObject = new JsonParser().parse(params.getRawJson()).getAsJsonObject();

        final ServiceUIConfig serviceUIConfigUpdate = gson.fromJson(params.getRawJson(), ServiceUIConfig.class);
        final ServiceUIConfig serviceUIConfig = getConfig().serviceUI;

        if ( jsonObject.has("showFullFilePath") ) {
            final Boolean newValue = serviceUIConfigUpdate.showFullFilePath.getValue();
            serviceUIConfig.showFullFilePath.setValue(newValue);
        }
        // Turning auto-login on copies the repository's current offline hash into the config, and
        // turning it off sets the hash to null.
        if ( jsonObject.has("autoLogin") ) {
            final Boolean newValue = serviceUIConfigUpdate.autoLogin.getValue();
            serviceUIConfig.autoLogin.setValue(newValue);
            if (newValue) {
                // The repository is looked up at the moment auto-login is enabled, not when the
                // handler is built.
                final OfflinePasswordHashRepository offlinePasswordHashRepository = DependencyInjectionBridge.getDependency(OfflinePasswordHashRepository.class);
                // When the repository holds no hash, an empty string is stored in place of a
                // missing value.
                final String passwordHashv1_1 = offlinePasswordHashRepository.get().orElse("");
                serviceUIConfig.autoLoginPasswordHash.setValue(passwordHashv1_1);
            } else {
                serviceUIConfig.autoLoginPasswordHash.setValue(null);
            }
        }
        if ( jsonObject.has("locale") ) {
            final String newValue = serviceUIConfigUpdate.locale.getValue();
            serviceUIConfig.locale.setValue(newValue);
        }

        // The save follows all field updates, so the hash and the autoLogin flag are persisted
        // together.
        app.saveConfig();
        HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");
        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
