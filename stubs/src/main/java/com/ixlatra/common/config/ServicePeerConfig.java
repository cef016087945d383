// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.config.ConfigItem;
import com.renrilin.event.Event;

/**
 * The peer section of the service config: the authority, the proxy, the network tuning and the
 * upgrade bookkeeping.
 */
public class ServicePeerConfig {

    public static final class Events {

        private Events() {
        }

        public static class AuthorityModifiedEvent extends Event {
            public AuthorityModifiedEvent() {
                super(null);
            }
        }

        public static class ProxyModifiedEvent extends Event {
            public ProxyModifiedEvent() {
                super(null);
            }
        }
    }

    /**
     * Addresses of the authority's web site.
     */
    public static class CentralConfig {
        public final ConfigItem<String> websiteHost = new ConfigItem<>(null);
    }

    public final ConfigItem<AuthorityLocation> authority = new ConfigItem<>(null);
    public final CentralConfig centralConfig = new CentralConfig();
    public final ConfigItem<Boolean> useProxy = new ConfigItem<>(false);
    public final ConfigItem<String> remotePACFileUrl = new ConfigItem<>(null);

    public final ConfigItem<Integer> inboundWorkers = new ConfigItem<>(4);
    public final ConfigItem<Integer> securityProviderWorkers = new ConfigItem<>(2);
    public final ConfigItem<Integer> securityProviderCipherId = new ConfigItem<>(0);
    public final ConfigItem<Integer> socketSendBufferSize = new ConfigItem<>(0);
    public final ConfigItem<Integer> socketReceiveBufferSize = new ConfigItem<>(0);
    public final ConfigItem<Integer> outboundMessageBufferSize = new ConfigItem<>(1024 * 1024);
    public final ConfigItem<Integer> siteLocalOutboundMessageBufferSize = new ConfigItem<>(4 * 1024 * 1024);
    public final ConfigItem<Integer> maxMessageSize = new ConfigItem<>(64 * 1024 * 1024);
    public final ConfigItem<Integer> maxConnectAttempts = new ConfigItem<>(0);

    public final ConfigItem<Long> lastKnownVersion = new ConfigItem<>(null);
    public final ConfigItem<Long> lastKnownBuildNumber = new ConfigItem<>(null);
    public final ConfigItem<Long> upgradeVersion = new ConfigItem<>(null);
    public final ConfigItem<Long> upgradeBuildNumber = new ConfigItem<>(null);
    public final ConfigItem<Long> upgradeDelay = new ConfigItem<>(15L * 60 * 1000);
}
