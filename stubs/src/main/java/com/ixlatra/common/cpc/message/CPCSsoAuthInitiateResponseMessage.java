// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.Pair;

import java.util.List;

/**
 * Where the user signs on.
 */
public class CPCSsoAuthInitiateResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1L;

    private String ssoLoginUrl;
    private List<Pair<String, String>> ssoLoginUrls;

    public CPCSsoAuthInitiateResponseMessage() {
    }

    public CPCSsoAuthInitiateResponseMessage(String ssoLoginUrl, List<Pair<String, String>> ssoLoginUrls) {
        this.ssoLoginUrl = ssoLoginUrl;
        this.ssoLoginUrls = ssoLoginUrls;
    }

    public String getSsoLoginUrl() {
        return ssoLoginUrl;
    }

    public List<Pair<String, String>> getSsoLoginUrls() {
        return ssoLoginUrls;
    }

    @Override
    public String toString() {
        return super.toString() + "[ssoLoginUrl=" + ssoLoginUrl + ", ssoLoginUrls=" + ssoLoginUrls + "]";
    }
}
