package com.ixlatra.service.event;

/**
 * Event fired when the service has fully started.
 */
public class ServiceReadyEvent implements IServiceEvent {
}
