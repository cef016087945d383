// Stand-in for the vendor's proxy library, written from its callers: one answer of a proxy auto-config script, either DIRECT or a proxy's host and port.
package com.renrilin.net.proxy;

import com.google.common.net.HostAndPort;

import java.util.Objects;
import java.util.Optional;

public final class ProxyAddressOrDirect {

    private static final ProxyAddressOrDirect DIRECT = new ProxyAddressOrDirect(null);

    private final HostAndPort proxy;

    private ProxyAddressOrDirect(HostAndPort proxy) {
        this.proxy = proxy;
    }

    public static ProxyAddressOrDirect direct() {
        return DIRECT;
    }

    public static ProxyAddressOrDirect proxy(HostAndPort proxy) {
        return new ProxyAddressOrDirect(Objects.requireNonNull(proxy));
    }

    public boolean isDirect() {
        return proxy == null;
    }

    /**
     * The proxy to go through; empty for DIRECT.
     */
    public Optional<HostAndPort> getProxy() {
        return Optional.ofNullable(proxy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProxyAddressOrDirect other && Objects.equals(proxy, other.proxy);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(proxy);
    }

    @Override
    public String toString() {
        return proxy == null ? "DIRECT" : "PROXY " + proxy;
    }
}
