// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * How the authority is hosted.
 */
public enum CloudType {
    FULLY_HOSTED, ON_PREMISES
}
