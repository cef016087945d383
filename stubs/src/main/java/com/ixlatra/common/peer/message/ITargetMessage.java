// Stand-in for the vendor's peer messages, written from their callers.
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message a backup target receives from its source.
 */
public interface ITargetMessage extends IMessage {
}
