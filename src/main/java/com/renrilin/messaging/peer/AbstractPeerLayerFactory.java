package com.renrilin.messaging.peer;

import com.renrilin.core.telemetry.MessagingConnectionTelemeter;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.messaging.network.ANetworkLayerConfig;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.messaging.telemetry.MessageSendingTelemeter;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.peer.PeerLocation;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the peer layers of a process and closes them. Subclasses choose the identifier agent and the callback for
 * authenticated peers.
 */
public abstract class AbstractPeerLayerFactory {

    private final List<PeerLayer> layers = new CopyOnWriteArrayList<>();
    private final ProxyAutoConfigEvaluator proxyAutoConfigEvaluator;

    protected AbstractPeerLayerFactory(MessageHandlingTelemeter handlingTelemeter, MessageSendingTelemeter sendingTelemeter,
                                       MessagingConnectionTelemeter connectionTelemeter, ICode42CryptoFallback cryptoFallback,
                                       ProxyAutoConfigEvaluator proxyAutoConfigEvaluator) {
        this.proxyAutoConfigEvaluator = proxyAutoConfigEvaluator;
    }

    public PeerLayer create(PeerLocation location, ANetworkLayerConfig networkConfig) {
        PeerLayer layer = new PeerLayer(location, networkConfig, identifierAgentFactory(), peerAuthenticatedCallback(),
                proxyAutoConfigEvaluator);
        layers.add(layer);
        return layer;
    }

    public void closePeer(PeerLayer layer) {
        layers.remove(layer);
        layer.close();
    }

    /**
     * Closes every layer this factory made.
     */
    public void stop() {
        layers.forEach(this::closePeer);
    }

    protected abstract IdentifierAgentFactory identifierAgentFactory();

    protected abstract Optional<IPeerAuthenticatedCallback> peerAuthenticatedCallback();
}
