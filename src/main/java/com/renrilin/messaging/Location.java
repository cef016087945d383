package com.renrilin.messaging;

import com.renrilin.protos.shared.common.CoreStructure;
import com.google.common.net.HostAndPort;

import java.io.Serializable;
import java.net.URI;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A host and port. The full address is "host:port" ("[v6]:port" for IPv6), or the host alone when no port is set.
 */
public class Location implements ILocation, Serializable {

    private static final long serialVersionUID = 1L;

    private String address;
    private int port;

    public Location() {
    }

    public Location(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * Parses "host", "host:port" or a URL such as "http://host:port/path".
     */
    public Location(String fullAddress) {
        String s = fullAddress.trim();
        if (s.contains("://")) {
            URI uri = URI.create(s);
            this.address = uri.getHost();
            this.port = Math.max(uri.getPort(), 0);
        } else {
            HostAndPort hostAndPort = HostAndPort.fromString(s);
            this.address = hostAndPort.getHost();
            this.port = hostAndPort.getPortOrDefault(0);
        }
    }

    public Location(ILocation location) {
        this(location.getAddress(), location.getPort());
    }

    /**
     * The parsed location, or null when the address is blank, malformed or has no port.
     */
    public static Location getValidLocation(String fullAddress) {
        if (StringUtils.isBlank(fullAddress)) {
            return null;
        }
        try {
            Location location = new Location(fullAddress);
            return StringUtils.isNotBlank(location.address) && location.port > 0 ? location : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFullAddress() {
        if (address == null) {
            return null;
        }
        return port > 0 ? HostAndPort.fromParts(address, port).toString() : address;
    }

    public void fromProtobuf(CoreStructure.Location proto) {
        this.address = proto.hasAddress() ? proto.getAddress() : null;
        this.port = proto.getPort();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Location other = (Location) o;
        return port == other.port && Objects.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, port);
    }

    @Override
    public String toString() {
        return String.valueOf(getFullAddress());
    }
}
