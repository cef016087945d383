/*
 * Serves the backup section of the service configuration. GET returns the live section as JSON
 * with no token check, and PUT copies chosen settings from the request body onto it. One Gson
 * instance, built with a list of names passed to excludeFields, both writes the GET body and
 * parses PUT bodies. PUT reads the body twice: as a raw JsonObject to learn which keys were sent,
 * and as a ServiceBackupConfig to get typed values. Only keys that are present are copied, and
 * after the copy the handler saves the configuration once and writes a history entry.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.RunWindow;
import com.renrilin.core.CommandException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.OsPatternList;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;

public class ServiceBackupConfigRestHandler extends ARestHandler {
    private static final long serialVersionUID = 5562965266865978497L;

    /**
     * The network-list field names, kept as constants and also passed in the exclusion list below.
     */
    @VisibleForTesting
    protected static final String WAN_NETWORKS = "wanNetworks";
    protected static final String LAN_NETWORKS = "lanNetworks";

    private final Gson gson;

    public ServiceBackupConfigRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // Every name given here is handed to the builder's exclusion list before the Gson instance
        // is created.
        jsonBuilder.excludeFields("publish", "backupFilesLog", "restoreFilesLog", "tcpNoDelay",
                "warningTwitterEnabled", "warningTwitterAfterMinutes",
                "severeTwitterEnabled", "severeTwitterAfterMinutes", "backupStatusTwitterEnabled", "backupStatusTwitterFreqInMinutes",
                "twitterStatusUpdateOptIn", "twitterFollowersOptIn",
                "hiddenFiles", "backup",
                WAN_NETWORKS, LAN_NETWORKS,
                "wirelessNetworksExcluded");

        gson = jsonBuilder.create();
    }

    /**
     * Checks whether the request should be authorized. Overridden because GET requests should not be authorized in this
     * service.
     *
     * @param request
     * @throws UnauthorizedException
     */
    @Override
    protected void checkAuthorized(final HttpServletRequest request) throws UnauthorizedException {
        // Same rule as the other config handlers: only GET, compared ignoring case, skips the base
        // authorization check.
        final String method = request.getMethod();
        if (!LangUtils.equalsIgnoreCase("GET", method)) {
            super.checkAuthorized(request);
        }
    }

    @Override
    public HttpResponse get(final String id, final QueryParams queryParams) {
        // Serializes the live config object on each call, so GET reflects earlier PUTs without any
        // reload.
        final String json = this.gson.toJson(getConfig().serviceBackup);
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse put(final String id, final BodyParams params) throws CommandException, JsonParseException {
        // A raw tree is needed because the typed object alone cannot tell an absent key from a
        // default value.
        final JsonObject jsonObject = JsonParser.parseString(params.getRawJson()).getAsJsonObject();

        // The parsed object only supplies values and is never stored; the live config is changed
        // field by field below.
        final ServiceBackupConfig backupConfigUpdate = this.gson.fromJson(params.getRawJson(),
                ServiceBackupConfig.class);
        final ServiceBackupConfig backupConfig = getConfig().serviceBackup;

        // Each block copies one setting only when its key was sent. For example, a body of
        // {"minutesUntilWarning": 60} changes only that setting and leaves every other setting at
        // its current value.
        if ( jsonObject.has("highBandwidthRate") ) {
            final Float newValue = backupConfigUpdate.highBandwidthRate.getValue();
            backupConfig.highBandwidthRate.setValue(newValue);
        }
        if ( jsonObject.has("lowBandwidthRate") ) {
            final Float newValue = backupConfigUpdate.lowBandwidthRate.getValue();
            backupConfig.lowBandwidthRate.setValue(newValue);
        }
        if ( jsonObject.has("lanHighBandwidthRate") ) {
            final Float newValue = backupConfigUpdate.lanHighBandwidthRate.getValue();
            backupConfig.lanHighBandwidthRate.setValue(newValue);
        }
        if ( jsonObject.has("lanLowBandwidthRate") ) {
            final Float newValue = backupConfigUpdate.lanLowBandwidthRate.getValue();
            backupConfig.lanLowBandwidthRate.setValue(newValue);
        }
        if ( jsonObject.has("lanTcpTrafficClass") ) {
            final Integer newValue = backupConfigUpdate.lanTcpTrafficClass.getValue();
            backupConfig.lanTcpTrafficClass.setValue(newValue);
        }
        if ( jsonObject.has("lanTcpTrafficClass") ) {
            final Integer newValue = backupConfigUpdate.lanTcpTrafficClass.getValue();
            backupConfig.lanTcpTrafficClass.setValue(newValue);
        }
        if ( jsonObject.has("notifyDeliveryTime") ) {
            final String newValue = backupConfigUpdate.notifyDeliveryTime.getValue();
            backupConfig.notifyDeliveryTime.setValue(newValue);
        }
        if ( jsonObject.has("warningEmailEnabled") ) {
            final Boolean newValue = backupConfigUpdate.warningEmailEnabled.getValue();
            backupConfig.warningEmailEnabled.setValue(newValue);
        }
        if ( jsonObject.has("minutesUntilWarning") ) {
            final Integer newValue = backupConfigUpdate.minutesUntilWarning.getValue();
            backupConfig.minutesUntilWarning.setValue(newValue);
        }
        if ( jsonObject.has("severeEmailEnabled") ) {
            final Boolean newValue = backupConfigUpdate.severeEmailEnabled.getValue();
            backupConfig.severeEmailEnabled.setValue(newValue);
        }
        if ( jsonObject.has("minutesUntilSevere") ) {
            final Integer newValue = backupConfigUpdate.minutesUntilSevere.getValue();
            backupConfig.minutesUntilSevere.setValue(newValue);
        }
        if ( jsonObject.has("backupStatusEmailEnabled") ) {
            final Boolean newValue = backupConfigUpdate.backupStatusEmailEnabled.getValue();
            backupConfig.backupStatusEmailEnabled.setValue(newValue);
        }
        if ( jsonObject.has("backupStatusEmailFreqInMinutes") ) {
            final Integer newValue = backupConfigUpdate.backupStatusEmailFreqInMinutes.getValue();
            backupConfig.backupStatusEmailFreqInMinutes.setValue(newValue);
        }
        // The run window and the excluded-interface list are copied as single values through the
        // same getValue/setValue pair as the scalar settings.
        if ( jsonObject.has("inboundRunWindow") ) {
            final RunWindow newValue = backupConfigUpdate.inboundRunWindow.getValue();
            backupConfig.inboundRunWindow.setValue(newValue);
        }
        if ( jsonObject.has("backupStatus") ) {
            final String newValue = backupConfigUpdate.backupStatus.getValue();
            backupConfig.backupStatus.setValue(newValue);
        }
        if ( jsonObject.has("networkInterfacesExcluded") ) {
            final OsPatternList newValue = backupConfigUpdate.networkInterfacesExcluded.getValue();
            backupConfig.networkInterfacesExcluded.setValue(newValue);
        }
        if ( jsonObject.has("minimumBatteryPercent") ) {
            final Integer newValue = backupConfigUpdate.minimumBatteryPercent.getValue();
            backupConfig.minimumBatteryPercent.setValue(newValue);
        }
        // The save runs once per request, after all the copies, even when the body contained none
        // of the handled keys.
        app.saveConfig();
        // The history entry is named with UIController's simple name, giving
        // "UIController.configSaved" rather than this handler's name.
        HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");
        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
