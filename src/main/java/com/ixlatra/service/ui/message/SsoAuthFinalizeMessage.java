/*
 * Holds an auth token and a username, first name and last name, all set together by the
 * four-argument constructor, with no setters. fromObject copies the parent response state first
 * and then the four strings.
 */
package com.ixlatra.service.ui.message;

/**
 * Notifies the connected sockets that user has been authenticated.
 */
public class SsoAuthFinalizeMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage,
IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 1219538716860260148L;

    private String username;
    private String firstName;
    private String lastName;
    private String authToken;

    public SsoAuthFinalizeMessage() {
    }

    public SsoAuthFinalizeMessage(String authToken, String username, String firstName, String lastName) {
        // The token comes first in the parameter list, ahead of the names and unlike the field
        // order. All four are Strings, so a wrong order at the call site would not fail to
        // compile.
        this.authToken = authToken;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getUsername() {
        return this.username;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);

        SsoAuthFinalizeMessage msg = (SsoAuthFinalizeMessage) o;
        this.authToken = msg.authToken;
        this.username = msg.username;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
    }

}
