package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IJsonMessage;

/**
 * A message the desktop UI may send or receive over the legacy HTTP interface, as JSON.
 */
public interface IHttpMessage extends IJsonMessage {

    String toJson();
}
