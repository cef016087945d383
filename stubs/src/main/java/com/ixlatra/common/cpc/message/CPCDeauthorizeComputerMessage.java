// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.Message;

/**
 * The authority deauthorizes this device.
 */
public class CPCDeauthorizeComputerMessage extends Message implements ICPCSourceMessage {

    private static final long serialVersionUID = 1L;
}
