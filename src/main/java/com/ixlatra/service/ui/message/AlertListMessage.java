/*
 * Carries a list of tray alerts plus the newAlert flag. toBytes writes the list and then the flag
 * with Java serialization, and fromBytes must read them back in that same order. Both methods wrap
 * any failure in a DebugRuntimeException.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.C42WhitelistObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * A list of alerts to display in the tray.
 */
public class AlertListMessage extends JsonMessage implements IServiceMessage, IHttpMessage, IWebSocketEventMessage {

  private static final long serialVersionUID = -5032214816476155230L;

  private List<IAlert> alerts;
  private boolean newAlert;

  public AlertListMessage() {}

  public AlertListMessage(List<IAlert> alerts, boolean newAlert) {
    this.alerts = alerts;
    this.newAlert = newAlert;
  }

  public long getRemoteId() {
    return serialVersionUID;
  }

  @Override
  public byte[] toBytes() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
          // Writes alerts first, then newAlert; fromBytes reads in that order, so changing one
          // side means changing the other.
          ObjectOutputStream s = new ObjectOutputStream(out);
          s.writeObject(alerts);
          s.writeBoolean(newAlert);
          s.flush();
      } catch (Throwable e) {
          // Throwable is caught, so Errors as well as IOExceptions become a DebugRuntimeException
          // that carries this message.
          throw new DebugRuntimeException("Unable to serialize AlertListMessage, " + e.getMessage(), e, this);
      }

      return out.toByteArray();
  }

  public void fromBytes(byte[] bytes) {
      ByteArrayInputStream in = new ByteArrayInputStream(bytes);
      try {
          // Try-with-resources closes the stream after both reads. The list goes through the
          // library's ObjectInputStream subclass, not the plain one, and the cast to List<IAlert>
          // is unchecked.
          try (ObjectInputStream s = new C42WhitelistObjectInputStream(in);) {
              alerts = (List<IAlert>) s.readObject();
              newAlert = s.readBoolean();
          }
      } catch (Throwable e) {
          throw new DebugRuntimeException("Unable to deserialize AlertListMessage, " + e.getMessage(), e, this);
      }
  }

  public List<IAlert> getAlerts() {
    return alerts;
  }

  public boolean isNewAlert() {
    return newAlert;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
    buffer.append("newAlert=").append(newAlert);
    // Needs a non-null alerts list. An empty list prints only the flag, for example
    // "AlertListMessage@123[ newAlert=false ]".
    Iterator<IAlert> iter = alerts.iterator();
    while (iter.hasNext()) {
      IAlert a = iter.next();
      buffer.append(", ").append(a);
    }
    buffer.append(" ]");
    return buffer.toString();
  }

}
