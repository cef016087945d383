// Stand-in for the vendor's REST client library, written from its callers: requests over the JDK's HttpClient.
package com.renrilin.rest.requester;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Sets up a requester: where its requests go, how they authenticate, which server certificates it trusts and
 * whether it goes through the proxies of a PAC file.
 */
public class RestRequesterBuilder {

    String urlPrefix = "";
    String apiPrefix = "";
    String userAgent;
    boolean defaultBasicAuth = true;
    BiConsumer<RestRequestBuilder, String> authProvider;
    private Duration connectTimeout = Duration.ofSeconds(30);
    private boolean trustAll;
    private boolean allowSelfSigned;
    private Set<String> whitelistedFingerprints = Set.of();
    private Path pacFile;
    private ProxyAutoConfigEvaluator proxyAutoConfigEvaluator;

    public RestRequesterBuilder urlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
        return this;
    }

    public RestRequesterBuilder apiPrefix(String apiPrefix) {
        this.apiPrefix = apiPrefix;
        return this;
    }

    public RestRequesterBuilder userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /**
     * Leaves out the basic authentication that is otherwise taken from the user info of the URL prefix.
     */
    public RestRequesterBuilder skipDefaultBasicAuth() {
        this.defaultBasicAuth = false;
        return this;
    }

    /**
     * Called with each request and its URL before it is sent, to add credentials.
     */
    public RestRequesterBuilder authProvider(BiConsumer<RestRequestBuilder, String> authProvider) {
        this.authProvider = authProvider;
        return this;
    }

    public RestRequesterBuilder connectTimeoutMs(long connectTimeoutMs) {
        this.connectTimeout = Duration.ofMillis(connectTimeoutMs);
        return this;
    }

    /**
     * Also trusts a server whose certificate signs itself.
     */
    public RestRequesterBuilder allowSelfSignedCerts() {
        this.allowSelfSigned = true;
        return this;
    }

    /**
     * Trusts any server certificate, for any host name.
     */
    public RestRequesterBuilder doNotVerifySsl() {
        this.trustAll = true;
        return this;
    }

    /**
     * Also trusts server certificates with these SHA-1 or SHA-256 fingerprints (hex, colons optional).
     */
    public RestRequesterBuilder whitelistSslCertFingerprints(ICode42CryptoFallback cryptoFallback, Collection<String> fingerprints) {
        this.whitelistedFingerprints = fingerprints.stream()
                .map(f -> f.replace(":", "").trim().toLowerCase())
                .collect(Collectors.toSet());
        return this;
    }

    public RestRequesterBuilder proxyAutoConfigFile(Path pacFile, ProxyAutoConfigEvaluator evaluator) {
        this.pacFile = pacFile;
        this.proxyAutoConfigEvaluator = evaluator;
        return this;
    }

    public IRestRequester build() {
        return new IRestRequester() {
            @Override
            public RestRequestBuilder get(String path) {
                return new RestRequestBuilder(RestRequesterBuilder.this, "GET", path, null);
            }

            @Override
            public RestRequestBuilder post(String path) {
                return new RestRequestBuilder(RestRequesterBuilder.this, "POST", path, null);
            }

            @Override
            public RestRequestBuilder put(String path) {
                return new RestRequestBuilder(RestRequesterBuilder.this, "PUT", path, null);
            }

            @Override
            public RestRequestBuilder download(String path, String outputPath) {
                return new RestRequestBuilder(RestRequesterBuilder.this, "GET", path, Path.of(outputPath));
            }
        };
    }

    HttpClient newClient(boolean followRedirects) throws GeneralSecurityException {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
        if (trustAll || allowSelfSigned || !whitelistedFingerprints.isEmpty()) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new javax.net.ssl.TrustManager[] {new Trust(defaultTrustManager())}, null);
            builder.sslContext(context);
        }
        if (pacFile != null) {
            builder.proxy(new PacProxySelector());
        }
        return builder.build();
    }

    private static X509ExtendedTrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (javax.net.ssl.TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509ExtendedTrustManager x509) {
                return x509;
            }
        }
        throw new GeneralSecurityException("No default X509 trust manager");
    }

    /**
     * The default trust, widened by the builder's settings.
     */
    private final class Trust extends X509ExtendedTrustManager {

        private final X509ExtendedTrustManager delegate;

        Trust(X509ExtendedTrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            if (!isTrustedAnyway(chain)) {
                delegate.checkServerTrusted(chain, authType, engine);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, java.net.Socket socket) throws CertificateException {
            if (!isTrustedAnyway(chain)) {
                delegate.checkServerTrusted(chain, authType, socket);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (!isTrustedAnyway(chain)) {
                delegate.checkServerTrusted(chain, authType);
            }
        }

        private boolean isTrustedAnyway(X509Certificate[] chain) throws CertificateException {
            if (trustAll) {
                return true;
            }
            X509Certificate leaf = chain[0];
            if (allowSelfSigned && chain.length == 1 && leaf.getSubjectX500Principal().equals(leaf.getIssuerX500Principal())) {
                return true;
            }
            return whitelistedFingerprints.contains(fingerprint("SHA-1", leaf))
                    || whitelistedFingerprints.contains(fingerprint("SHA-256", leaf));
        }

        private String fingerprint(String algorithm, X509Certificate certificate) throws CertificateException {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()));
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            delegate.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, java.net.Socket socket) throws CertificateException {
            delegate.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    /**
     * Asks the PAC file for the proxies of each URL; DIRECT when it names none. A proxy without a port gets the HTTP
     * port, as the JDK takes for an HTTP proxy without one.
     */
    private final class PacProxySelector extends ProxySelector {

        private static final int DEFAULT_PROXY_PORT = 80;

        @Override
        public List<Proxy> select(URI uri) {
            List<Proxy> proxies = proxyAutoConfigEvaluator.getProxies(pacFile, uri.toString(), uri.getHost()).stream()
                    .map(PacProxySelector::toProxy)
                    .toList();
            return proxies.isEmpty() ? List.of(Proxy.NO_PROXY) : proxies;
        }

        private static Proxy toProxy(ProxyAddressOrDirect answer) {
            return answer.getProxy()
                    .map(hp -> new Proxy(Proxy.Type.HTTP,
                            InetSocketAddress.createUnresolved(hp.getHost(), hp.getPortOrDefault(DEFAULT_PROXY_PORT))))
                    .orElse(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }
}
