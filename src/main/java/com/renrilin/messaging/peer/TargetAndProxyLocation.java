package com.renrilin.messaging.peer;

import com.renrilin.peer.PeerLocation;
import com.google.common.net.HostAndPort;

/**
 * One step of a connection plan: the address to connect to, as resolved and as given, and the proxy to go
 * through, if any.
 */
public class TargetAndProxyLocation {

    private final PeerLocation targetLocation;
    private final String unresolvedTarget;
    private final HostAndPort proxyAddress;

    public TargetAndProxyLocation(PeerLocation targetLocation, String unresolvedTarget, HostAndPort proxyAddress) {
        this.targetLocation = targetLocation;
        this.unresolvedTarget = unresolvedTarget;
        this.proxyAddress = proxyAddress;
    }

    public PeerLocation getTargetLocation() {
        return targetLocation;
    }

    public String getUnresolvedTarget() {
        return unresolvedTarget;
    }

    public boolean isProxied() {
        return proxyAddress != null;
    }

    public HostAndPort getProxyAddress() {
        return proxyAddress;
    }

    @Override
    public String toString() {
        return targetLocation.getFullAddress() + (isProxied() ? " via " + proxyAddress : "");
    }
}
