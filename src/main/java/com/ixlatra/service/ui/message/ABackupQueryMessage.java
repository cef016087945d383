/*
 * Abstract base for messages that carry one BackupQueryData and also act as events: the query data
 * is both the payload and the event source, and fromObject copies it from another instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.event.IEvent;

/**
 * Information required to view a BackupQueryData.
 */
public abstract class ABackupQueryMessage extends JsonSerializerMessage implements IServiceMessage, IEvent {

  private static final long serialVersionUID = -3445081041457758429L;

  private BackupQueryData backupQueryData;

  public ABackupQueryMessage() {
  }

  public ABackupQueryMessage(BackupQueryData backupQueryData) {
    this.backupQueryData = backupQueryData;
  }

  public BackupQueryData getBackupQueryData() {
    return backupQueryData;
  }

  public void fromObject(Object o) {
    ABackupQueryMessage msg = (ABackupQueryMessage) o;
    this.backupQueryData = msg.backupQueryData;
  }

  public Object getSource() {
    return getBackupQueryData();
  }

  /**
   * The event name is the runtime subclass's simple name, so each concrete subclass reports its
   * own name.
   */
  public String getName() {
    return getClass().getSimpleName();
  }
}
