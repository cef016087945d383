package com.ixlatra.service.ui.message;

/**
 * A message for the tray application.
 */
public interface ITrayMessage {
}
