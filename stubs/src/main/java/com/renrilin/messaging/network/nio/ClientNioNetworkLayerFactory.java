// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network.nio;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.network.NetworkLayerOptions;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.StandardSocketOptions;

/**
 * Opens the client's outbound connections with the socket options of the network layer, directly or through an
 * HTTP proxy (a CONNECT tunnel).
 */
public class ClientNioNetworkLayerFactory {

    private static final Logger log = LoggerFactory.getLogger(ClientNioNetworkLayerFactory.class);

    private final NetworkLayerOptions options;

    public ClientNioNetworkLayerFactory(NetworkLayerOptions options, ICode42CryptoFallback cryptoFallback) {
        this.options = options;
    }

    /**
     * Connects to the target through the proxy, or directly when the proxy is null.
     */
    public NioNetworkChannel connect(ILocation target, HostAndPort proxy, int timeoutMillis) throws IOException {
        Socket socket = proxy == null ? new Socket()
                : new Socket(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxy.getHost(), proxy.getPort())));
        try {
            socket.setOption(StandardSocketOptions.TCP_NODELAY, options.tcpNoDelay);
            if (options.socketSendBufferSize > 0) {
                socket.setOption(StandardSocketOptions.SO_SNDBUF, options.socketSendBufferSize);
            }
            if (options.socketReceiveBufferSize > 0) {
                socket.setOption(StandardSocketOptions.SO_RCVBUF, options.socketReceiveBufferSize);
            }
            if (options.trafficClass > 0) {
                try {
                    socket.setOption(StandardSocketOptions.IP_TOS, options.trafficClass);
                } catch (IOException | UnsupportedOperationException e) {
                    log.debug("Traffic class {} not set: {}", options.trafficClass, e.toString());
                }
            }
            socket.connect(new InetSocketAddress(target.getAddress(), target.getPort()), timeoutMillis);
            return new NioNetworkChannel(socket, options);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }
}
