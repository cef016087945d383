/*
 * Immutable value that carries what the UI needs to connect: port, token, address and the
 * certificate-validation flag. Equality and hashing cover all four fields. toString masks the
 * token, so instances can be logged without exposing it.
 */
package com.renrilin.service.uiinfo;

import java.util.Objects;

public class UIConnectionDetails {
    private final String token;
    private final int port;
    private final String address;
    private final boolean validateCertificate;

    /**
     * The parameters are ordered port then token, unlike the field order. Both callers in
     * UIInfoUtility pass the port first.
     */
    public UIConnectionDetails(final int port, final String token, final String address, final boolean validateCertificate) {

        this.token = token;
        this.port = port;
        this.address = address;
        this.validateCertificate = validateCertificate;
    }

    public String getToken() {
        return token;
    }

    public int getPort() {
        return port;
    }

    public String getAddress() {
        return address;
    }

    public boolean getValidateCertificate() {
        return validateCertificate;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final UIConnectionDetails that = (UIConnectionDetails) o;
        return validateCertificate == that.validateCertificate &&
                Objects.equals(this.token, that.token) &&
                Objects.equals(this.port, that.port) &&
                Objects.equals(this.address, that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token, port, address, validateCertificate);
    }

    @Override
    public String toString() {
        // The token is always printed as ****, never as its real value.
        return "UIInfoDetails{" +
                "port='" + port + '\'' +
                ", token=****" +
                ", address='" + address + '\'' +
                ", validateCertificate=" + validateCertificate +
                '}';
    }
}
