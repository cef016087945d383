/*
 * Serves the backup section of the service config over REST, with authorization and verb dispatch
 * inherited from ARestHandler. GET serializes the live backup config with a Gson that omits
 * "publish" and "backupPaths". PUT reads the body twice: as a JsonObject to learn which keys were
 * sent, and as a BackupConfig to get typed values. It copies only the sent fields onto the live
 * config and then saves it. Throttle rates are range-checked before any field is written.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.ClientCPUUsageProperties;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.core.CommandException;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class BackupConfigRestHandler extends ARestHandler {

    private static final long serialVersionUID = -634899961081724522L;

    /**
     * Bounds are read once, when the class loads, and are shared by both throttle-rate checks.
     */
    private static final Integer MIN_CPU_PERCENT = ClientCPUUsageProperties.CPU_THROTTLE_RATE_MIN.getValue();
    private static final Integer MAX_CPU_PERCENT = ClientCPUUsageProperties.CPU_THROTTLE_RATE_MAX.getValue();

    private final Gson gson;

    public BackupConfigRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        gson = buildGson();
    }

    @Override
    public HttpResponse get(final String id, final QueryParams query) throws CommandException {
        // Returns the live config object; the exclusions set up in buildGson keep two of its
        // fields out of the response.
        final BackupConfig backupConfig = getConfig().serviceBackup.backup;
        final String json = gson.toJson(backupConfig);
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse put(final String id, final BodyParams params) throws CommandException, JsonParseException {

        // Parse request into JsonObject to peek at fields, and an updated config to do the heavy lifting.
        final JsonObject jsonObject = new JsonParser().parse(params.getRawJson()).getAsJsonObject();
        // The typed copy supplies values only; whether a field is applied is decided by the key
        // lookups on jsonObject.
        final BackupConfig backupConfigUpdate = gson.fromJson(params.getRawJson(), BackupConfig.class);

        // Writes below go straight into this live object, and saveConfig then persists it.
        final BackupConfig backupConfig = getConfig().serviceBackup.backup;

        // Throttle rates are checked before any field is set, so a rejected request changes nothing.
        if (jsonObject.has("idleThrottleRate")) {
            // Checking both rates before any setValue means a request with a bad rate leaves every
            // field unchanged, including maintenanceInterval.
            checkThrottleRate(backupConfigUpdate.idleThrottleRate.getValue());
        }
        if (jsonObject.has("activeThrottleRate")) {
            checkThrottleRate(backupConfigUpdate.activeThrottleRate.getValue());
        }

        // Only keys present in the body are copied, so a body of {"maintenanceInterval":5} changes
        // that field alone.
        if (jsonObject.has("maintenanceInterval")) {
            final Long newValue = backupConfigUpdate.maintenanceInterval.getValue();
            backupConfig.maintenanceInterval.setValue(newValue);
        }

        if (jsonObject.has("verifyBlocksInterval")) {
            final Long newValue = backupConfigUpdate.verifyBlocksInterval.getValue();
            backupConfig.verifyBlocksInterval.setValue(newValue);
        }
        
        if (jsonObject.has("idleThrottleRate")) {
            final Integer newValue = backupConfigUpdate.idleThrottleRate.getValue();
            backupConfig.idleThrottleRate.setValue(newValue);
        }
        
        if (jsonObject.has("activeThrottleRate")) {
            final Integer newValue = backupConfigUpdate.activeThrottleRate.getValue();
            backupConfig.activeThrottleRate.setValue(newValue);
        }

        // The no-argument save is used rather than saveConfigAndBlock, so this response does not
        // wait for the timed sync result.
        app.saveConfig();

        HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;

    }

    /** Both bounds are inclusive; an out-of-range rate is rejected with a bad request. */
    private static void checkThrottleRate(final Integer newValue) throws CommandException {
        // Both ends of the range are accepted: a rate equal to MIN_CPU_PERCENT or MAX_CPU_PERCENT
        // passes.
        if (newValue < MIN_CPU_PERCENT || newValue > MAX_CPU_PERCENT) {
            throw new BadRequestException("Invalid throttle rate, must be between " + MIN_CPU_PERCENT + " and " + MAX_CPU_PERCENT);
        }
    }

    @VisibleForTesting
    protected static Gson buildGson() {
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // GET output never includes these two field names.
        jsonBuilder.excludeFields("publish", "backupPaths");
        return jsonBuilder.create();
    }

}
