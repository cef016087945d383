package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

/**
 * A message of the service's UI protocol.
 */
public interface IServiceMessage extends IMessage {
}
