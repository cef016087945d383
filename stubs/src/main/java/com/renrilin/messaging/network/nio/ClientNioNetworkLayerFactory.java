// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network.nio;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.network.NetworkLayerOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

/**
 * Opens the client's outbound connections with the socket options of the network layer.
 */
public class ClientNioNetworkLayerFactory {

    private static final Logger log = LoggerFactory.getLogger(ClientNioNetworkLayerFactory.class);

    private final NetworkLayerOptions options;

    public ClientNioNetworkLayerFactory(NetworkLayerOptions options, ICode42CryptoFallback cryptoFallback) {
        this.options = options;
    }

    public NioNetworkChannel connect(ILocation target, int timeoutMillis) throws IOException {
        SocketChannel channel = SocketChannel.open();
        try {
            channel.setOption(StandardSocketOptions.TCP_NODELAY, options.tcpNoDelay);
            if (options.socketSendBufferSize > 0) {
                channel.setOption(StandardSocketOptions.SO_SNDBUF, options.socketSendBufferSize);
            }
            if (options.socketReceiveBufferSize > 0) {
                channel.setOption(StandardSocketOptions.SO_RCVBUF, options.socketReceiveBufferSize);
            }
            if (options.trafficClass > 0) {
                try {
                    channel.setOption(StandardSocketOptions.IP_TOS, options.trafficClass);
                } catch (IOException | UnsupportedOperationException e) {
                    log.debug("Traffic class {} not set: {}", options.trafficClass, e.toString());
                }
            }
            channel.socket().connect(new InetSocketAddress(target.getAddress(), target.getPort()), timeoutMillis);
            return new NioNetworkChannel(channel, options);
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
    }
}
