// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for its authorization rules before a login or a registration.
 */
public class CPCAuthRulesRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private boolean login;
    private String username;
    private String registrationKey;

    public CPCAuthRulesRequestMessage() {
    }

    public CPCAuthRulesRequestMessage(boolean login, String username, String registrationKey) {
        this.login = login;
        this.username = username;
        this.registrationKey = registrationKey;
    }

    public boolean isLogin() {
        return login;
    }

    public String getUsername() {
        return username;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[login=" + login + ", username=" + username + "]";
    }
}
