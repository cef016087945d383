// Stand-in for the UI websocket's inbound message types, written from their callers.
package com.ixlatra.service.ui.ws.message;

/**
 * Sent by the UI now and then to keep the websocket open; carries nothing.
 */
public class KeepAliveMessage implements IWebSocketEventMessage {
}
