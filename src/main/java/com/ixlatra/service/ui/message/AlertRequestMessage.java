/*
 * Empty request for the current alerts, answered with an AlertListMessage. It serializes to zero
 * bytes, and fromBytes ignores its input.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(AlertListMessage.class)
public class AlertRequestMessage extends JsonEmptyMessage implements IServiceMessage, ITrayMessage, IHttpMessage {

  private static final long serialVersionUID = 8418328703465035743L;

  public long getRemoteId() {
    return serialVersionUID;
  }

  @Override
  public byte[] toBytes() {
      return new byte[] {};
  }

  public void fromBytes(byte[] bytes) {
  }

}
