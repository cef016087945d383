/*
 * A string message whose value is the fully qualified class name of the completed message type.
 * getRemoteId returns the same constant as serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.StringMessage;

public class ActionCompletedMessage extends StringMessage implements IServiceMessage {

  private static final long serialVersionUID = 2361079212188667700L;

  public ActionCompletedMessage() {
  }

  public ActionCompletedMessage(Class<? extends IMessage> actionType) {
    super(actionType.getName());
  }

  public long getRemoteId() {
    return 2361079212188667700L;
  }

}
