package com.renrilin.net;

import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetAddressUtil {

    private InetAddressUtil() {
    }

    /**
     * The bytes of a literal address; a host name is resolved. A null or blank address is unknown
     * (InetAddress would give the loopback address for it).
     */
    public static byte[] getAddressBytes(String address) throws UnknownHostException {
        if (address == null || address.isBlank()) {
            throw new UnknownHostException("No address");
        }
        return InetAddress.getByName(address).getAddress();
    }

    /**
     * "localhost" or a loopback literal; other host names are not resolved and give false.
     */
    public static boolean isLoopbackAddress(String address) {
        if (address == null) {
            return false;
        }
        String host = strip(address);
        if (host.equalsIgnoreCase("localhost")) {
            return true;
        }
        return InetAddresses.isInetAddress(host) && InetAddresses.forString(host).isLoopbackAddress();
    }

    public static boolean isWildcardAddress(String address) {
        String host = strip(address);
        return InetAddresses.isInetAddress(host) && InetAddresses.forString(host).isAnyLocalAddress();
    }

    /**
     * Site-local in the wide sense: private ranges, link-local and loopback addresses.
     */
    public static boolean isSiteLocal(InetAddress address) {
        return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress()
                || address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc;
    }

    /**
     * A "host[:port]" with a well-formed host name or address literal and a valid port.
     */
    public static boolean isValidAddress(String address, boolean portRequired, boolean wildcardAllowed) {
        try {
            HostAndPort hap = HostAndPort.fromString(address);
            if (portRequired && !hap.hasPort()) {
                return false;
            }
            String host = hap.getHost();
            if (InetAddresses.isInetAddress(host)) {
                return wildcardAllowed || !InetAddresses.forString(host).isAnyLocalAddress();
            }
            return host.matches("(?i)[a-z0-9]([a-z0-9-]{0,62}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,62}[a-z0-9])?)*\\.?");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String strip(String address) {
        String a = address.trim();
        return a.startsWith("[") && a.endsWith("]") ? a.substring(1, a.length() - 1) : a;
    }
}
