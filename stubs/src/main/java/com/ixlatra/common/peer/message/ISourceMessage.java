// Stand-in for the vendor's peer messages, written from their callers.
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message a backup source receives from its target.
 */
public interface ISourceMessage extends IMessage {
}
