// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.Message;

/**
 * The authority sets the user home of the agent.
 */
public class CPCAgentUserHomeSetMessage extends Message implements ICPCSourceMessage {

    private static final long serialVersionUID = 1L;

    private String userHomePath;

    public CPCAgentUserHomeSetMessage() {
    }

    public CPCAgentUserHomeSetMessage(String userHomePath) {
        this.userHomePath = userHomePath;
    }

    public String getUserHomePath() {
        return userHomePath;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[userHomePath=" + userHomePath + "]";
    }
}
