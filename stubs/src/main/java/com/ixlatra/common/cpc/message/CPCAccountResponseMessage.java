// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.license.CPLicense;

/**
 * The authority's answer about the account: the licence it grants.
 */
public class CPCAccountResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1L;

    private CPLicense license;

    public CPCAccountResponseMessage() {
    }

    public CPCAccountResponseMessage(CPLicense license) {
        this.license = license;
    }

    public CPLicense getLicense() {
        return license;
    }

    @Override
    public String toString() {
        return super.toString() + "[license=" + license + "]";
    }
}
