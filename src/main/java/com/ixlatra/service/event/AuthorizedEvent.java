package com.ixlatra.service.event;

/**
 * Posted once the device is authorized and its authorized tier is up.
 */
public class AuthorizedEvent implements IServiceEvent {
}
