package com.renrilin.messaging;

/**
 * A network address: host and port.
 */
public interface ILocation {

    String getAddress();

    int getPort();
}
