// Stand-in for the UI websocket's inbound message types, written from their callers.
package com.ixlatra.service.ui.ws.message;

/**
 * A message the UI sends over the event websocket, as {"SimpleClassName":{...}}.
 */
public interface IWebSocketEventMessage {
}
