// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network;

import com.renrilin.crypto.declarative.IC42CertificateFactory.PrivateKeyAndCert;
import com.renrilin.crypto.declarative.ICipherSuiteProvider;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.utils.Os;

import java.util.Set;

/**
 * What the TLS network layer needs: this peer's certificate and key and the certificates trusted besides the
 * usual chain. The stand-in's peer connections are plain sockets, so it only keeps the certificate and the
 * whitelist, for the log.
 */
public class TlsConfigProvider {

    private final PrivateKeyAndCert privateKeyAndCert;
    private final Set<String> whitelistedCerts;

    private TlsConfigProvider(Builder builder) {
        this.privateKeyAndCert = builder.privateKeyAndCert;
        this.whitelistedCerts = builder.whitelistedCerts;
    }

    public static Builder publicUseBuilder(ICode42CryptoFallback cryptoFallback, IMessagingSettingProvider settingProvider,
                                           PrivateKeyAndCert privateKeyAndCert, Os os, ICipherSuiteProvider cipherSuiteProvider) {
        return new Builder(privateKeyAndCert);
    }

    @Override
    public String toString() {
        return "TlsConfigProvider[subject=" + privateKeyAndCert.getCertificate().getSubjectX500Principal()
                + ", whitelistedCerts=" + whitelistedCerts.size() + "]";
    }

    public static class Builder {

        private final PrivateKeyAndCert privateKeyAndCert;
        private Set<String> whitelistedCerts = Set.of();

        private Builder(PrivateKeyAndCert privateKeyAndCert) {
            this.privateKeyAndCert = privateKeyAndCert;
        }

        public Builder withWhitelistedCerts(Set<String> whitelistedCerts) {
            this.whitelistedCerts = whitelistedCerts;
            return this;
        }

        public TlsConfigProvider build() {
            return new TlsConfigProvider(this);
        }
    }
}
