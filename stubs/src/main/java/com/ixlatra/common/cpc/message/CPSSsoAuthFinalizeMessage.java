// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.Message;

/**
 * The result of a single sign-on, for the UI.
 */
public class CPSSsoAuthFinalizeMessage extends Message implements ICPCSourceMessage {

    private static final long serialVersionUID = 1L;

    private String authToken;
    private String username;
    private String firstName;
    private String lastName;

    public CPSSsoAuthFinalizeMessage() {
    }

    public CPSSsoAuthFinalizeMessage(String authToken, String username, String firstName, String lastName) {
        this.authToken = authToken;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[username=" + username + ", firstName=" + firstName + ", lastName=" + lastName + "]";
    }
}
