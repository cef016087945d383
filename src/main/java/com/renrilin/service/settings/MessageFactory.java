/*
 * Builds the get-all settings request from the two scope-group last-update dates, converting each
 * to epoch milliseconds.
 */
package com.renrilin.service.settings;

import com.renrilin.protos.shared.authority.SettingsMessages;

import java.util.Date;

public class MessageFactory {
    public SettingsMessages.SettingsGetAllRequest buildSettingsGetAllRequest(Date orgScopeGroupLastUpdate, Date deviceScopeGroupLastUpdate) {
        SettingsMessages.SettingsGetAllRequest.Builder builder = SettingsMessages.SettingsGetAllRequest.newBuilder();

        // A null date leaves its field unset rather than sending zero, so a request can carry both
        // dates, one of them or neither.
        if (orgScopeGroupLastUpdate != null) {
            builder.setLastOrgDate(orgScopeGroupLastUpdate.getTime());
        }
        if (deviceScopeGroupLastUpdate != null) {
            builder.setLastDeviceDate(deviceScopeGroupLastUpdate.getTime());
        }

        return builder.build();
    }
}
