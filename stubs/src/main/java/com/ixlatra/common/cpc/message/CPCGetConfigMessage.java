// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for this device's config.
 */
public class CPCGetConfigMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;
}
