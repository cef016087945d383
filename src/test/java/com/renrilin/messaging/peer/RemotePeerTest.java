package com.renrilin.messaging.peer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.messaging.ClientNetworkLayerConfig;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.network.NetworkLayerOptions;
import com.renrilin.messaging.network.nio.ClientNioNetworkLayerFactory;
import com.renrilin.messaging.network.nio.NioNetworkChannel;
import com.renrilin.peer.PeerLocation;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A remote peer of a client layer, built as the service builds it, connecting to a listener on loopback.
 */
@Timeout(60)
class RemotePeerTest {

    @Test
    void aPeerRemovedWhileItsConnectIsRunningIsLeftDisconnected() throws Exception {
        final CountDownLatch removed = new CountDownLatch(1);
        final NetworkLayerOptions options = new NetworkLayerOptions();
        final ClientNetworkLayerConfig config = new ClientNetworkLayerConfig(null, options, null, () -> 0);
        // The connection opens, and is handed back only once the peer has been removed.
        config.setNioNetworkLayerFactory(new ClientNioNetworkLayerFactory(options, null) {
            @Override
            public NioNetworkChannel connect(ILocation target, HostAndPort proxy, int timeoutMillis) throws IOException {
                final NioNetworkChannel channel = super.connect(target, proxy, timeoutMillis);
                try {
                    removed.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return channel;
            }
        });
        final ClientPeerLayerFactory layers = new ClientPeerLayerFactory(null, null);
        final PeerLayer layer = layers.create(new PeerLocation(1, "127.0.0.1", 4242), config);
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            layer.getPeerGroup().connectPeer(new PeerLocation(2, "127.0.0.1", listener.getLocalPort()), null);
            try (Socket accepted = listener.accept()) {
                final RemotePeer peer = layer.getPeerGroup().removeAndDisconnectPeer(2);
                removed.countDown();
                accepted.setSoTimeout(30_000);
                assertEquals(-1, accepted.getInputStream().read(), "closed without an identify");
                assertTrue(peer.isDisconnected());
                assertNull(peer.getSession());
            }
        } finally {
            layers.closePeer(layer);
        }
    }
}
