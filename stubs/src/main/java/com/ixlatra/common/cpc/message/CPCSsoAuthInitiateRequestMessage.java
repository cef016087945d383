// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to start a single sign-on.
 */
public class CPCSsoAuthInitiateRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private boolean register;
    private String registrationKey;
    private String orgRegistrationKey;
    private String username;

    public CPCSsoAuthInitiateRequestMessage() {
    }

    public CPCSsoAuthInitiateRequestMessage(boolean register, String registrationKey, String orgRegistrationKey, String username) {
        this.register = register;
        this.registrationKey = registrationKey;
        this.orgRegistrationKey = orgRegistrationKey;
        this.username = username;
    }

    public boolean isRegister() {
        return register;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public String getOrgRegistrationKey() {
        return orgRegistrationKey;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[register=" + register + ", username=" + username + "]";
    }
}
