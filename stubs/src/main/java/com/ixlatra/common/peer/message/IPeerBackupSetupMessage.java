// Stand-in for the vendor's peer messages, written from their callers.
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message about setting up a backup between a source and a target; the backup controller takes them.
 */
public interface IPeerBackupSetupMessage extends IMessage {
}
