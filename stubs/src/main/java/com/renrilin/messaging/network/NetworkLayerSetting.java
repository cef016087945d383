// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network;

import com.renrilin.setting.BooleanSetting;

/**
 * Settings of the network layer that the authority can change.
 */
public final class NetworkLayerSetting {

    public static final BooleanSetting PREFER_IP4 = new BooleanSetting("c42.messaging.network.prefer_ip4", false);

    public static final BooleanSetting SABRE_CLIENT_STRICT_CERTIFICATE_VALIDATION =
            new BooleanSetting("c42.messaging.sabre.client_strict_certificate_validation", true);

    private NetworkLayerSetting() {
    }
}
