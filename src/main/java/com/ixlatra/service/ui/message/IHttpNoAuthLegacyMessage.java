package com.ixlatra.service.ui.message;

/**
 * A legacy HTTP or websocket message that needs no login.
 */
public interface IHttpNoAuthLegacyMessage {
}
