// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.Message;

/**
 * A server of the authority changed its name.
 */
public class CPCServerConfigChangedMessage extends Message implements ICPCSourceMessage {

    private static final long serialVersionUID = 1L;

    private long serverGuid;
    private String name;

    public CPCServerConfigChangedMessage() {
    }

    public CPCServerConfigChangedMessage(long serverGuid, String name) {
        this.serverGuid = serverGuid;
        this.name = name;
    }

    public long getServerGuid() {
        return serverGuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[serverGuid=" + serverGuid + ", name=" + name + "]";
    }
}
