/*
 * Carries a device identifier and a string-to-string property map as a request body; the
 * constructor keeps the caller's map reference rather than copying it.
 */
package com.renrilin.detect;

import java.util.Map;

public class AgentStateUpdatePayload {

    private final long deviceGuid;
    private final Map<String, String> properties;

    public AgentStateUpdatePayload(long deviceGuid, Map<String, String> properties) {
        this.deviceGuid = deviceGuid;
        this.properties = properties;
    }

    public long getDeviceGuid() {
        return deviceGuid;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
