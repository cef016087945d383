// Stand-in for the vendor's crypto library, written from its callers: sets up the JCE for a security mode and binds the crypto services. Only the JDK's own providers exist here, so every mode uses them.
package com.renrilin.crypto.jce;

import com.renrilin.crypto.declarative.IC42CertificateFactory;
import com.renrilin.crypto.declarative.ICipherSuiteProvider;
import com.renrilin.crypto.declarative.JdkCertificateFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

public final class Code42CryptoProviderConfigurator {

    private enum Mode {
        NORMAL,
        OLD_NORMAL,
        FIPS
    }

    private final Mode mode;

    /**
     * The JDK providers serve every mode, so non-FIPS code just runs.
     */
    private final ICode42CryptoFallback fallback = new ICode42CryptoFallback() {
        @Override
        public <T> T withNonFipsProviders(Supplier<T> action) {
            return action.get();
        }
    };

    private Code42CryptoProviderConfigurator(Mode mode) {
        this.mode = mode;
    }

    public static Code42CryptoProviderConfigurator normalMode() {
        return new Code42CryptoProviderConfigurator(Mode.NORMAL);
    }

    public static Code42CryptoProviderConfigurator oldNormalMode() {
        return new Code42CryptoProviderConfigurator(Mode.OLD_NORMAL);
    }

    public static Code42CryptoProviderConfigurator fipsMode() {
        return new Code42CryptoProviderConfigurator(Mode.FIPS);
    }

    public ICode42CryptoFallback getFallback() {
        return fallback;
    }

    /**
     * Binds the fallback, the certificate factory and the TLS cipher suites of the JDK's default
     * SSL context.
     */
    public Module configureJceAndCryptoApis() {
        return new AbstractModule() {
            @Override
            protected void configure() {
                bind(ICode42CryptoFallback.class).toInstance(fallback);
                bind(IC42CertificateFactory.class).toInstance(new JdkCertificateFactory());
                bind(ICipherSuiteProvider.class).toInstance(Code42CryptoProviderConfigurator::defaultCipherSuites);
            }
        };
    }

    private static List<String> defaultCipherSuites() {
        try {
            return List.of(SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Code42CryptoProviderConfigurator[mode=" + mode + "]";
    }
}
