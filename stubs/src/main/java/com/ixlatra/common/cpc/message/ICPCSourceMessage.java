// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.IPeerMessage;

/**
 * A message the authority sends to this device; the authority receiver takes them.
 */
public interface ICPCSourceMessage extends IPeerMessage {
}
