// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network.sabre;

/**
 * Socket options of the TLS network layer; the defaults apply.
 */
public class SabreSocketOptions {
}
