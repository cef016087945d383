package com.renrilin.service.peer;

import com.renrilin.keys.ComputerGuid;
import com.google.protobuf.Message;

/**
 * Gives access to the default messenger.
 */
public interface IDefaultMessenger {

    /**
     * Resolves the messenger on every call instead of holding it, so the peerLayer set after
     * construction is always seen.
     */
    default <Response extends Message> Response sendRequest(ComputerGuid peerGuid, Message message, Class<? extends Response> respType) {
        return getDefaultMessenger().sendRequest(peerGuid, message, respType);
    }

    /**
     * Since IMessenger class instances have this temporal/mutable internal peerLayer state that isn't available
     * at object construction time, services should not hold onto these directly as dependencies unless they can
     * be certain the peerLayer has been configured.
     */
    @Deprecated
    DefaultMessenger getDefaultMessenger();

}
