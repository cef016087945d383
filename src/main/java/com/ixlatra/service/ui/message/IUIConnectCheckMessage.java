package com.ixlatra.service.ui.message;

/**
 * A message that checks or ends the UI connection.
 */
public interface IUIConnectCheckMessage {
}
