/*
 * Hands out REST requester builders by taking a builder from an injected plain factory and
 * layering on agent-wide settings. Every newBuilder call re-reads the service config and the
 * storage property, so changes apply to builders made afterwards, not to ones already handed out.
 * Starting and stopping do no work; the service relies only on its injected fields.
 */
package com.renrilin.service.rest;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.RestRequesterBuilder;
import com.renrilin.service.IPlatformService;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * REST request service. Provides REST requester builders configured with the agent's user agent, the whitelisted
 * SSL certificate fingerprints and, when enabled, the proxy auto-config file.
 */
@Singleton
public class RestRequestService extends AbstractIdleService implements IPlatformService, IRestRequesterBuilderFactory {

    @Inject
    private UniversalStorageService universalStorage;

    /**
     * The qualifier picks the underlying factory, keeping it distinct from other bindings of the
     * same interface, which this class also implements.
     */
    @Inject
    @PlainRestRequesterFactory
    private IRestRequesterBuilderFactory restRequesterFactory;

    @Inject
    private IServiceConfig serviceConfigService;

    @Inject
    private AgentPaths agentPaths;

    @Inject
    private ICode42CryptoFallback cryptoFallback;

    @Inject
    private ProxyAutoConfigEvaluator proxyAutoConfigEvaluator;

    @Override
    protected void startUp() throws Exception {
        // do nothing
    }

    @Override
    protected void shutDown() throws Exception {
        // do nothing
    }

    @Override
    public RestRequesterBuilder newBuilder() {
        // Settings common to every builder go on first; the proxy step below is applied only when
        // configured.
        RestRequesterBuilder builder = restRequesterFactory.newBuilder()
                .userAgent(getUserAgent())
                .whitelistSslCertFingerprints(cryptoFallback, whitelistedSslFingerprints());
        ServiceConfig serviceConfig = serviceConfigService.getConfig();
        // The proxy flag is checked on each call, so the PAC file is attached only while the
        // service peer config enables the proxy.
        if (serviceConfig.servicePeer.useProxy.getValue().booleanValue()) {
            builder.proxyAutoConfigFile(agentPaths.getPacFile(), proxyAutoConfigEvaluator);
        }
        return builder;
    }

    public static String getUserAgent() {
        // Example: product version 10.0 with build 42 gives "LorbeTec/10.0.42 (<os details>)".
        return String.format("%s/%s.%s (%s)",
                "LorbeTec",
                CPVersion.getProductVersion(),
                CPVersion.getBuildNumber(),
                SystemProperties.getOsDetails());
    }

    /**
     * Splits on commas without trimming, so "a,b" gives ["a", "b"] but "a, b" keeps the leading
     * space in " b".
     */
    private Collection<String> whitelistedSslFingerprints() {
        // comma-separated list of fingerprints, empty when the property is not set
        return universalStorage.getPropertyString("rest_sslWhitelist")
                .map((prop) -> Arrays.asList(prop.split(",")))
                .orElseGet(Collections::emptyList);
    }

}
