/*
 * Reply to AddRestoreMessage that adds a restore id to the inherited error set. fromObject copies
 * the errors through the superclass and then the id.
 */
package com.ixlatra.service.ui.message;

public class AddRestoreResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

  private static final long serialVersionUID = -7881876205747982246L;

  private long restoreId;

  public long getRestoreId() {
    return restoreId;
  }

  public void setRestoreId(long restoreId) {
    this.restoreId = restoreId;
  }

  @Override
  public void fromObject(Object o) {
    super.fromObject(o);
    final AddRestoreResponseMessage msg = (AddRestoreResponseMessage) o;
    this.restoreId = msg.restoreId;
  }

  public long getRemoteId() {
    return serialVersionUID;
  }

}
