package com.renrilin.net;

import com.google.common.net.HostAndPort;

/**
 * "host:port" strings, IPv6 hosts in brackets, read and written with Guava's HostAndPort.
 */
public final class HostAndPortUtil {

    private HostAndPortUtil() {
    }

    public static String from(String host, int port) {
        return HostAndPort.fromParts(host, port).toString();
    }

    /**
     * The host part of "host:port" (or of a bare host).
     */
    public static String getHostText(String address) {
        return HostAndPort.fromString(address).getHost();
    }

    public static String addressHasPortOrElseAddPort(String address, int defaultPort) {
        return HostAndPort.fromString(address.trim()).withDefaultPort(defaultPort).toString();
    }
}
