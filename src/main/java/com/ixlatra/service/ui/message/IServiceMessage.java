package com.ixlatra.service.ui.message;

/**
 * A message of the service's UI protocol.
 */
public interface IServiceMessage {
}
