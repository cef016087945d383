package com.ixlatra.service.ui.message;

/**
 * A tray message sent as JSON.
 */
public interface IJsonTrayMessage {
}
