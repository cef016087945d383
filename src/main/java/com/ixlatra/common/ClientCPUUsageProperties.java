package com.ixlatra.common;

import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

/**
 * Bounds of the CPU throttle rates a user may set, in percent.
 */
@PropertyContainer
public final class ClientCPUUsageProperties {

    private ClientCPUUsageProperties() {
    }

    @Property(name = "c42.cpu.throttleRate.min", defaultValue = "1", requiresRestart = false)
    @PropertyDescription("The lowest CPU throttle rate a user may set, in percent.")
    public static final IntProperty CPU_THROTTLE_RATE_MIN = IntProperty.create();

    @Property(name = "c42.cpu.throttleRate.max", defaultValue = "100", requiresRestart = false)
    @PropertyDescription("The highest CPU throttle rate a user may set, in percent.")
    public static final IntProperty CPU_THROTTLE_RATE_MAX = IntProperty.create();
}
