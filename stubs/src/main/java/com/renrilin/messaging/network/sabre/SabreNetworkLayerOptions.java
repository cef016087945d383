// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network.sabre;

import com.renrilin.messaging.network.TlsConfigProvider;

import io.netty.buffer.ByteBufAllocator;

/**
 * Options of the TLS network layer.
 */
public class SabreNetworkLayerOptions {

    private final SabreSocketOptions socketOptions;
    private final ByteBufAllocator allocator;
    private final TlsConfigProvider tlsConfigProvider;

    private SabreNetworkLayerOptions(Builder builder) {
        this.socketOptions = builder.socketOptions;
        this.allocator = builder.allocator;
        this.tlsConfigProvider = builder.tlsConfigProvider;
    }

    @Override
    public String toString() {
        return "SabreNetworkLayerOptions[socketOptions=" + socketOptions + ", allocator=" + allocator
                + ", tlsConfigProvider=" + tlsConfigProvider + "]";
    }

    public static class Builder {

        private SabreSocketOptions socketOptions = new SabreSocketOptions();
        private ByteBufAllocator allocator = ByteBufAllocator.DEFAULT;
        private TlsConfigProvider tlsConfigProvider;

        public Builder setSabreSocketOptions(SabreSocketOptions socketOptions) {
            this.socketOptions = socketOptions;
            return this;
        }

        public Builder customByteBufAllocator(ByteBufAllocator allocator) {
            this.allocator = allocator;
            return this;
        }

        public Builder setTlsConfigProvider(TlsConfigProvider tlsConfigProvider) {
            this.tlsConfigProvider = tlsConfigProvider;
            return this;
        }

        public SabreNetworkLayerOptions build() {
            return new SabreNetworkLayerOptions(this);
        }
    }
}
