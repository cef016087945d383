/*
 * Request to remove one alert, whose id travels as the message's string value. @ResponseType({})
 * declares no response type, and AlertRemoveRequestMessageHandler is named as its handler.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.http.messageHandler.AlertRemoveRequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;

@ResponseType({})
@RequestMessageHandler(AlertRemoveRequestMessageHandler.class)
public class AlertRemoveMessage extends JsonStringMessage implements IServiceMessage, IHttpMessage {

  private static final long serialVersionUID = -3023259131353128900L;

  public AlertRemoveMessage() {
  }

  public AlertRemoveMessage(String id) {
    super(id);
  }

  public long getRemoteId() {
    return serialVersionUID;
  }

  public String getId() {
    return getValue();
  }

}
