package com.ixlatra.common;

import com.renrilin.crypto.X509PublicKey;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Where the authority is and how this device signs in to it: primary and secondary address,
 * transport key, registration key and the password to register with.
 */
public class AuthorityLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String address;
    private int port;
    private String secondaryAddress;
    private X509PublicKey transportPublicKey;
    private String registrationKey;
    private String password;

    public static AuthorityLocation copy(AuthorityLocation other) {
        final AuthorityLocation copy = new AuthorityLocation();
        copy.address = other.address;
        copy.port = other.port;
        copy.secondaryAddress = other.secondaryAddress;
        copy.transportPublicKey = other.transportPublicKey;
        copy.registrationKey = other.registrationKey;
        copy.password = other.password;
        return copy;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Takes a host or a host:port; a port given here replaces the current one.
     */
    public void setAddress(String address) {
        final int colon = address != null ? address.lastIndexOf(':') : -1;
        if (colon > 0 && StringUtils.isNumeric(address.substring(colon + 1))) {
            this.address = address.substring(0, colon);
            this.port = Integer.parseInt(address.substring(colon + 1));
        } else {
            this.address = address;
        }
    }

    public int getPort() {
        return port;
    }

    public String getFullAddress() {
        return address == null ? null : (port > 0 ? address + ":" + port : address);
    }

    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    public void setSecondaryAddress(String secondaryAddress) {
        this.secondaryAddress = secondaryAddress;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "AuthorityLocation[address=" + getFullAddress() + ", secondaryAddress=" + secondaryAddress + ", registrationKey="
                + (registrationKey != null ? "****" : null) + ", password=" + (password != null ? "****" : null) + "]";
    }
}
