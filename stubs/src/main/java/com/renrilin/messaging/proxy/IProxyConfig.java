// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.proxy;

/**
 * Whether the peer layer's connections go through a proxy.
 */
public interface IProxyConfig {

    boolean isProxyEnabled();

    void setProxyEnabled(boolean proxyEnabled);
}
