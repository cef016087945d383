// Stand-in for the vendor's client management API library, written from its callers.
package com.renrilin.rest.clientmanagement.clientcustomization;

import com.renrilin.setting.LongSetting;
import com.renrilin.setting.StringSetting;

/**
 * Names shared by the client customization API and the agent.
 */
public final class ClientCustomizationConstants {

    private ClientCustomizationConstants() {
    }

    /**
     * The device settings through which the authority assigns a customization template.
     */
    public static final class Setting {

        public static final LongSetting DEVICE_CUSTOMIZATION_TEMPLATE_VERSION =
                new LongSetting("device_customization_template_version", null);

        public static final StringSetting DEVICE_CUSTOMIZATIONS_URL = new StringSetting("device_customizations_url");

        private Setting() {
        }
    }
}
