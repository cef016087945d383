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

/**
 * Opens the client's outbound connections with the socket options of the network layer, directly or through an
 * HTTP proxy (a CONNECT tunnel), and logs the options the connected socket holds. The options are set with the
 * socket's own setters, which a proxied socket applies again to the tunnel's socket that its connect puts in place.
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
            socket.setTcpNoDelay(options.tcpNoDelay);
            if (options.socketSendBufferSize > 0) {
                socket.setSendBufferSize(options.socketSendBufferSize);
            }
            if (options.socketReceiveBufferSize > 0) {
                socket.setReceiveBufferSize(options.socketReceiveBufferSize);
            }
            if (options.trafficClass > 0) {
                try {
                    socket.setTrafficClass(options.trafficClass);
                } catch (IOException | UnsupportedOperationException e) {
                    log.debug("Traffic class {} not set: {}", options.trafficClass, e.toString());
                }
            }
            socket.connect(new InetSocketAddress(target.getAddress(), target.getPort()), timeoutMillis);
            log.info("Connected to {}{}: TCP_NODELAY={} SO_SNDBUF={} SO_RCVBUF={} IP_TOS={}", target, proxy == null ? "" : " through " + proxy,
                    socket.getTcpNoDelay(), socket.getSendBufferSize(), socket.getReceiveBufferSize(), socket.getTrafficClass());
            return new NioNetworkChannel(socket, options);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }
}
