// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.messaging.network.nio.ClientNioNetworkLayerFactory;
import com.renrilin.messaging.network.sabre.SabreNetworkLayerOptions;
import com.renrilin.messaging.security.ISecurityProvider;

/**
 * Configuration of a peer layer's network: the options, the settings and the factory of outbound connections.
 * Subclasses give the values that differ between kinds of process.
 */
public abstract class ANetworkLayerConfig {

    protected final IMessagingSettingProvider settingProvider;
    private final NetworkLayerOptions networkLayerOptions;
    private final SabreNetworkLayerOptions sabreOptions;
    private ClientNioNetworkLayerFactory nioNetworkLayerFactory;

    protected ANetworkLayerConfig(IMessagingSettingProvider settingProvider, NetworkLayerOptions networkLayerOptions,
                                  SabreNetworkLayerOptions sabreOptions) {
        this.settingProvider = settingProvider;
        this.networkLayerOptions = networkLayerOptions;
        this.sabreOptions = sabreOptions;
    }

    public NetworkLayerOptions getNetworkLayerOptions() {
        return networkLayerOptions;
    }

    public void setNioNetworkLayerFactory(ClientNioNetworkLayerFactory nioNetworkLayerFactory) {
        this.nioNetworkLayerFactory = nioNetworkLayerFactory;
    }

    /**
     * The factory of outbound connections. The stand-in has one transport, plain sockets, used whatever
     * {@link #getNioOutboundEnabled()} says.
     */
    public ClientNioNetworkLayerFactory getNioNetworkLayerFactory() {
        return nioNetworkLayerFactory;
    }

    /**
     * The provider that holds the transport key pair, or null when security is off.
     */
    public ISecurityProvider getSecurityProvider(ICode42CryptoFallback cryptoFallback) {
        if (!networkLayerOptions.securityEnabled) {
            return null;
        }
        return keyPair -> networkLayerOptions.keyPair = keyPair;
    }

    public abstract boolean shouldRemoveDisconnectedEndpoints();

    public abstract boolean getSabreListeningEnabled();

    public abstract int getSabreTrafficClassDSCP();

    public abstract int getMDEMaxBackupMessagingThreads();

    public abstract int getMDEPeerMaxThreads();

    public abstract int getMDEPeerMinThreads();

    public abstract int getMDESuperPeerMaxThreads();

    public abstract int getMDESuperPeerMinThreads();

    public abstract boolean getNioListeningEnabled();

    public abstract boolean getNioOutboundEnabled();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + networkLayerOptions + ", " + sabreOptions + "]";
    }
}
