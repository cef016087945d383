/*
 * Request carrying a server address, a register flag and the optional strings regKey, orgRegKey
 * and username, with SsoAuthInitiateResponseMessage as the reply. There is no constructor with
 * arguments, so callers fill it through setters. The three optional strings are read as Optional
 * values, while serverAddress is returned as stored and may be null.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

import java.util.Optional;

/**
 * Starts an SSO authentication against the given server address.
 */
@ResponseType(SsoAuthInitiateResponseMessage.class)
public class SsoAuthInitiateRequestMessage extends JsonRequestMessage
        implements IServiceMessage, IPriorityMessage, IHttpMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 3396410812801634897L;

    private String serverAddress;
    /**
     * Stays false unless setRegister or fromObject changes it.
     */
    private boolean register;
    private String regKey;
    private String orgRegKey;
    private String username;

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    public void setRegKey(final String regKey) {
        this.regKey = regKey;
    }

    /**
     * Wraps a null field as Optional.empty. getOrgRegKey and getUsername behave the same way.
     */
    public Optional<String> getRegKey() {
        return Optional.ofNullable(this.regKey);
    }

    public void setOrgRegKey(final String orgRegKey) {
        this.orgRegKey = orgRegKey;
    }

    public Optional<String> getOrgRegKey() {
        return Optional.ofNullable(this.orgRegKey);
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public Optional<String> getUsername() {
        return Optional.ofNullable(this.username);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object o) {
        // Copies all five fields. State held by JsonRequestMessage is not copied.
        final SsoAuthInitiateRequestMessage msg = (SsoAuthInitiateRequestMessage) o;
        this.serverAddress = msg.serverAddress;
        this.register = msg.register;
        this.regKey = msg.regKey;
        this.orgRegKey = msg.orgRegKey;
        this.username = msg.username;
    }

    @Override
    public String toString() {
        // Null strings print inside the quotes, as in username='null', so an unset value looks the
        // same as the literal text null.
        return "SsoAuthInitiateRequestMessage{" +
                "serverAddress='" + serverAddress + '\'' +
                ", register=" + register +
                ", regKey='" + regKey + '\'' +
                ", orgRegKey='" + orgRegKey + '\'' +
                ", username='" + username + '\'' +
                '}';
    }
}
