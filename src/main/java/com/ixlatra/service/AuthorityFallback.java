package com.ixlatra.service;

import com.google.common.net.HostAndPort;
import com.renrilin.messaging.peer.RemotePeer;

import java.io.Serializable;
import java.util.Objects;

/**
 * An authority primary address and optional secondary address that once worked, with when they last did.
 */
public class AuthorityFallback implements Serializable {

    private static final long serialVersionUID = 4821965107731164922L;

    private final HostAndPort primary;
    private final HostAndPort secondary;
    private long lastConnectedTs;

    public AuthorityFallback(HostAndPort primary, HostAndPort secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public HostAndPort getPrimary() {
        return primary;
    }

    public HostAndPort getSecondary() {
        return secondary;
    }

    public long getLastConnectedTs() {
        return lastConnectedTs;
    }

    public void updateLastConnectedTs() {
        lastConnectedTs = System.currentTimeMillis();
    }

    public boolean equalsRemotePeer(RemotePeer peer) {
        HostAndPort peerPrimary = peer.getPrimaryLocation() != null
                ? HostAndPort.fromString(peer.getPrimaryLocation().getFullAddress()) : null;
        HostAndPort peerSecondary = peer.getSecondaryLocation() != null
                ? HostAndPort.fromString(peer.getSecondaryLocation().getFullAddress()) : null;
        return Objects.equals(primary, peerPrimary) && Objects.equals(secondary, peerSecondary);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthorityFallback)) {
            return false;
        }
        AuthorityFallback other = (AuthorityFallback) o;
        return Objects.equals(primary, other.primary) && Objects.equals(secondary, other.secondary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(primary, secondary);
    }

    @Override
    public String toString() {
        return "AuthorityFallback[primary=" + primary + ", secondary=" + secondary + ", lastConnectedTs=" + lastConnectedTs + "]";
    }
}
