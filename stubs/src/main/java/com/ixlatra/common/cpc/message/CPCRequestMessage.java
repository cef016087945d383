// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Base of the requests this device sends to the authority.
 */
public abstract class CPCRequestMessage extends RequestMessage {

    private static final long serialVersionUID = 1L;
}
