// Authority server stand-in: the devices' configs (store and get) and the settings it hands out.
package com.renrilin.standin.authority;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.protos.shared.authority.SettingsStructure;

import java.util.Map;

/**
 * Keeps each device's config as it stored it. A config older than the one held conflicts: the answer carries the
 * held one.
 */
final class ConfigAnswers {

    private static final Logger log = LoggerFactory.getLogger(ConfigAnswers.class);

    private final AuthorityConfig config;
    private final AuthorityState state;

    ConfigAnswers(AuthorityConfig config, AuthorityState state) {
        this.config = config;
        this.state = state;
    }

    CPCConfigResponseMessage get(long guid) {
        final AuthorityState.Device device = state.device(guid);
        return new CPCConfigResponseMessage(device.configXml, device.configDate);
    }

    CPCConfigResponseMessage store(long guid, CPCStoreConfigMessage request) {
        final AuthorityState.Device device = state.device(guid);
        if (device.configDate != null && request.getConfigDate() != null && request.getConfigDate() < device.configDate) {
            log.info("Config of {} dated {} conflicts with the one held, dated {}", guid, request.getConfigDate(), device.configDate);
            final CPCConfigResponseMessage response = new CPCConfigResponseMessage(device.configXml, device.configDate);
            response.addError(CPErrors.Config.CONFLICTING_CONFIG);
            return response;
        }
        device.configXml = request.getConfigXml();
        device.configDate = request.getConfigDate();
        state.save();
        log.info("Stored config of {} dated {}", guid, device.configDate);
        return new CPCConfigResponseMessage(null, device.configDate);
    }

    /**
     * The configured settings, at organization scope; a scope group is up to date when the device has it from the
     * settings' date or later.
     */
    SettingsMessages.SettingsGetAllResponse settings(SettingsMessages.SettingsGetAllRequest request) {
        final SettingsMessages.SettingsGetAllResponse.Builder response = SettingsMessages.SettingsGetAllResponse.newBuilder();
        for (Map.Entry<String, String> setting : config.settings.entrySet()) {
            response.addSettings(SettingsStructure.Setting.newBuilder().setKey(setting.getKey()).setValue(setting.getValue())
                    .setScope(SettingsStructure.Scope.ORG).setLocked(false));
        }
        response.setOrgState(scopeGroupState(request.hasLastOrgDate(), request.getLastOrgDate()));
        response.setDeviceState(scopeGroupState(request.hasLastDeviceDate(), request.getLastDeviceDate()));
        return response.build();
    }

    private SettingsStructure.ScopeGroupState scopeGroupState(boolean known, long lastDate) {
        return SettingsStructure.ScopeGroupState.newBuilder().setLastDate(config.settingsDate)
                .setUpToDate(known && lastDate >= config.settingsDate).build();
    }
}
