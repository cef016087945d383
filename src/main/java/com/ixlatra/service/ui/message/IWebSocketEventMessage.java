package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IJsonMessage;

/**
 * A message pushed to the UI over the event websocket, as JSON.
 */
public interface IWebSocketEventMessage extends IJsonMessage {

    String toJson();
}
