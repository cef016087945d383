// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network.sabre;

import com.renrilin.crypto.declarative.X500Name;

/**
 * The TLS network layer. The stand-in keeps only the name template of the peer certificates; peers connect
 * through the plain socket layer (see the nio package).
 */
public final class SabreNetworkLayer {

    public static final X500NameTemplate SABRE_X500_NAME_TEMPLATE = new X500NameTemplate("OU=Peer");

    private SabreNetworkLayer() {
    }

    /**
     * A distinguished name with a fixed part and a variable common name.
     */
    public static final class X500NameTemplate {

        private final String fixedPart;

        X500NameTemplate(String fixedPart) {
            this.fixedPart = fixedPart;
        }

        public X500Name forCommonName(String commonName) {
            return new X500Name("CN=" + commonName + ", " + fixedPart);
        }
    }
}
