// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.TargetComputerUsage;

/**
 * Tells the authority about a newer mount version of a usage.
 */
public class CPCUsageVersionUpdateMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private TargetComputerUsage usage;

    public CPCUsageVersionUpdateMessage() {
    }

    public CPCUsageVersionUpdateMessage(TargetComputerUsage usage) {
        this.usage = usage;
    }

    public TargetComputerUsage getUsage() {
        return usage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[usage=" + usage + "]";
    }
}
