// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * Sends the authority this device's config as XML.
 */
public class CPCStoreConfigMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private Long configDate;
    private String configXml;
    private boolean overridePathSetLock;

    public CPCStoreConfigMessage() {
    }

    public CPCStoreConfigMessage(Long configDate, String configXml, boolean overridePathSetLock) {
        this.configDate = configDate;
        this.configXml = configXml;
        this.overridePathSetLock = overridePathSetLock;
    }

    public Long getConfigDate() {
        return configDate;
    }

    public String getConfigXml() {
        return configXml;
    }

    public boolean isOverridePathSetLock() {
        return overridePathSetLock;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[configDate=" + configDate + ", overridePathSetLock=" + overridePathSetLock + "]";
    }
}
