// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.security;

import java.security.KeyPair;

/**
 * Holds the transport key pair that new sessions use.
 */
public interface ISecurityProvider {

    void setKeyPair(KeyPair keyPair);
}
