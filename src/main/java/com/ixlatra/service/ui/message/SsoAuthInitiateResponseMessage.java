/*
 * Reply to SSO initiation that carries a single login URL and a list of string pairs, both filled
 * through setters after construction. fromObject copies the parent state first and then shares the
 * list reference with the source rather than copying it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.utils.Pair;

import java.util.List;

public class SsoAuthInitiateResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 8447265689462001384L;

    private String ssoLoginUrl;
    /**
     * Stays null until setSsoLoginUrls or fromObject sets it. The list is stored and returned by
     * reference, so a caller's changes to it show in the message.
     */
    private List<Pair<String, String>> ssoLoginUrls;

    public String getSsoLoginUrl() {
        return ssoLoginUrl;
    }

    public List<Pair<String, String>> getSsoLoginUrls() {
        return ssoLoginUrls;
    }

    public void setSsoLoginUrl(String ssoLoginUrl) {
        this.ssoLoginUrl = ssoLoginUrl;
    }

    public void setSsoLoginUrls(List<Pair<String, String>> ssoLoginUrls) {
        this.ssoLoginUrls = ssoLoginUrls;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);

        final SsoAuthInitiateResponseMessage msg = (SsoAuthInitiateResponseMessage) o;
        this.ssoLoginUrl = msg.ssoLoginUrl;
        this.ssoLoginUrls = msg.ssoLoginUrls;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // Output starts with the simple class name and hashCode, as in
        // "SsoAuthInitiateResponseMessage@<hash>[ ssoLoginUrl=...". getClass makes a subclass show
        // its own name.
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("ssoLoginUrl=").append(this.ssoLoginUrl);
        buffer.append("ssoLoginUrls=").append(this.ssoLoginUrls);
        buffer.append(" ]");
        return buffer.toString();
    }
}
