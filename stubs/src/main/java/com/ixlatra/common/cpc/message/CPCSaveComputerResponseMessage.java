// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a save computer request.
 */
public class CPCSaveComputerResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1L;
}
