package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import oshi.SystemInfo;
import oshi.software.os.InternetProtocolStats;
import oshi.software.os.NetworkParams;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * This computer's names, addresses, interfaces and connections.
 */
public class ClientNetwork {
    private static final Logger log = LoggerFactory.getLogger(ClientNetwork.class);

    private NetworkParams networkParams() {
        return new SystemInfo().getOperatingSystem().getNetworkParams();
    }

    /**
     * The host name without its domain, as shown for this computer.
     */
    public String getComputerName() {
        String name = getOsComputerName();
        int dot = name.indexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getOsComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return networkParams().getHostName();
        }
    }

    public String getComputerHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.debug("No local host address: {}", e.toString());
            return null;
        }
    }

    public String getRouterIP() {
        return networkParams().getIpv4DefaultGateway();
    }

    public NetworkInterface getNetworkInterfaceForAddress(String address) throws SocketException, UnknownHostException {
        return NetworkInterface.getByInetAddress(InetAddress.getByName(address));
    }

    /**
     * One block per interface: name, state, MTU, hardware and IP addresses.
     */
    public String ifconfig() {
        StringBuilder sb = new StringBuilder();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                sb.append(ni.getName()).append(" (").append(ni.getDisplayName()).append(")")
                        .append(ni.isUp() ? " UP" : " DOWN").append(ni.isLoopback() ? " LOOPBACK" : "")
                        .append(" mtu ").append(ni.getMTU()).append('\n');
                byte[] mac = ni.getHardwareAddress();
                if (mac != null) {
                    StringBuilder m = new StringBuilder();
                    for (byte b : mac) {
                        m.append(m.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    sb.append("    ether ").append(m).append('\n');
                }
                ni.getInterfaceAddresses().forEach(a -> sb.append("    inet ").append(a.getAddress().getHostAddress())
                        .append('/').append(a.getNetworkPrefixLength()).append('\n'));
            }
        } catch (SocketException e) {
            sb.append("Unable to list network interfaces: ").append(e);
        }
        return sb.toString();
    }

    /**
     * The open TCP and UDP connections, one a line.
     */
    public String netstat() {
        StringBuilder sb = new StringBuilder();
        for (InternetProtocolStats.IPConnection c : new SystemInfo().getOperatingSystem().getInternetProtocolStats().getConnections()) {
            sb.append(String.format("%-5s %-45s %-45s %-12s pid=%d%n", c.getType(),
                    address(c.getLocalAddress(), c.getLocalPort()), address(c.getForeignAddress(), c.getForeignPort()),
                    c.getState(), c.getowningProcessId()));
        }
        return sb.toString();
    }

    private static String address(byte[] bytes, int port) {
        try {
            String host = bytes.length == 0 ? "*" : InetAddress.getByAddress(bytes).getHostAddress();
            return host + ":" + port;
        } catch (UnknownHostException e) {
            return "?:" + port;
        }
    }
}
