// Stand-in for the vendor's telemetry library, written from its callers: connection telemetry of the messaging layer.
package com.renrilin.core.telemetry;

/**
 * Receives the messaging layer's connection events; the service records none.
 */
public interface MessagingConnectionTelemeter {

    static MessagingConnectionTelemeter noOpTelemeter() {
        return new MessagingConnectionTelemeter() {
        };
    }
}
