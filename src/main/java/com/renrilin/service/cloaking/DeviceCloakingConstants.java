package com.renrilin.service.cloaking;

import com.renrilin.setting.BooleanSetting;

/**
 * The setting by which the authority hides (cloaks) the agent from the device's user.
 */
public final class DeviceCloakingConstants {

    public static final BooleanSetting DEVICE_CLOAKED = new BooleanSetting("device_cloaked", false);

    private DeviceCloakingConstants() {
    }
}
