// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to save a child computer (a local archive) of this device.
 */
public class CPCSaveChildComputerMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private long childGuid;
    private String name;
    private boolean deleted;

    public CPCSaveChildComputerMessage() {
    }

    public CPCSaveChildComputerMessage(long childGuid, String name, boolean deleted) {
        this.childGuid = childGuid;
        this.name = name;
        this.deleted = deleted;
    }

    public long getChildGuid() {
        return childGuid;
    }

    public String getName() {
        return name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[childGuid=" + childGuid + ", name=" + name + ", deleted=" + deleted + "]";
    }
}
