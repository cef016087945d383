// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network;

import com.renrilin.crypto.SymmetricAlgorithm;

import java.nio.file.Path;
import java.security.KeyPair;

/**
 * Options of the network layer, set field by field by the service before the layer is built. Sizes are in
 * bytes; 0 leaves the system default.
 */
public class NetworkLayerOptions {

    public String name;
    public int numWorkers;
    public int numSecurityProviderWorkers;
    public SymmetricAlgorithm symmetricAlgorithm;
    public int socketSendBufferSize;
    public int socketReceiveBufferSize;
    public int siteLocalTrafficClass;
    public int trafficClass;
    public boolean tcpNoDelay;
    public boolean securityEnabled;
    public KeyPair keyPair;
    public boolean watchNetworkInterfaces;
    public int outboundMessageBufferSize;
    public int siteLocalOutboundMessageBufferSize;
    public int maxMessageSize;
    public boolean useProxy;
    public Path localPACFile;

    @Override
    public String toString() {
        return "NetworkLayerOptions[name=" + name + ", numWorkers=" + numWorkers + ", securityEnabled=" + securityEnabled
                + ", symmetricAlgorithm=" + symmetricAlgorithm + ", socketSendBufferSize=" + socketSendBufferSize
                + ", socketReceiveBufferSize=" + socketReceiveBufferSize + ", trafficClass=" + trafficClass
                + ", tcpNoDelay=" + tcpNoDelay + ", maxMessageSize=" + maxMessageSize + ", useProxy=" + useProxy
                + ", localPACFile=" + localPACFile + "]";
    }
}
