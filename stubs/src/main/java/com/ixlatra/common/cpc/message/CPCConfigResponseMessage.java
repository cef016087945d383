// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * The config the authority holds for this device, as XML, and its date.
 */
public class CPCConfigResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1L;

    private String configXml;
    private Long configDate;

    public CPCConfigResponseMessage() {
    }

    public CPCConfigResponseMessage(String configXml, Long configDate) {
        this.configXml = configXml;
        this.configDate = configDate;
    }

    public String getConfigXml() {
        return configXml;
    }

    public Long getConfigDate() {
        return configDate;
    }

    @Override
    public String toString() {
        return super.toString() + "[configDate=" + configDate + "]";
    }
}
