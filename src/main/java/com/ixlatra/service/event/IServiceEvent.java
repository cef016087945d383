package com.ixlatra.service.event;

/**
 * Marker for events posted on the service's event buses.
 */
public interface IServiceEvent {
}
