package com.renrilin.service.auth;

import com.renrilin.service.IUniversalService;

/**
 * Provides a service interface for disconnecting and reconnecting the Authority Peer with a configurable grace period
 */
public interface AuthorityReconnectService extends IUniversalService {

    /**
     * Disconnects the authority from the service and then preforms a connect with the default grace period
     */
    void reconnect();

    /**
     * Disconnects the authority from the service and then performs a connect with the grace period requested and then
     * wait for reauth to complete
     */
    void reconnectWaitForReauth(long durationInSeconds);

}
