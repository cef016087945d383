/*
 * Login or registration request holding user identity, credentials, a registration key, a server
 * address and an SSO token. The register flag picks the case, and toString prints a different set
 * of fields for each without ever printing the password value. fromObject copies all eight fields.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

@ResponseType(LoginResponseMessage.class)
public class LoginRequestMessage extends JsonRequestMessage implements IServiceMessage, IPriorityMessage, IHttpMessage,
IHttpNoAuthLegacyMessage {

	private static final long serialVersionUID = 684418607629733684L;

	private String firstName;
	private String lastName;
	private String username;
	private String password;
	/**
	 * True for registration, false for a plain login; toString branches on it.
	 */
	private boolean register;
	private String registrationKey;
	private String serverAddress;
	/**
	 * Has no setter, so it is set only by the full constructor or by fromObject.
	 */
	private String ssoAuthToken;

	public LoginRequestMessage() {
	}

	public LoginRequestMessage(String firstName, String lastName, String username, String password,
			boolean register, String registrationKey, String serverAddress, String ssoAuthToken) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.username = username;
		this.password = password;
		this.register = register;
		this.registrationKey = registrationKey;
		this.serverAddress = serverAddress;
		this.ssoAuthToken = ssoAuthToken;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the register
	 */
	public boolean isRegister() {
		return this.register;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}

	/**
	 * @return the registrationKey
	 */
	public String getRegistrationKey() {
		return this.registrationKey;
	}

	public void setRegistrationKey(String registrationKey) {
		this.registrationKey = registrationKey;
	}

	/**
	 * @return the serverAddress
	 */
	public String getServerAddress() {
		return this.serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * @return the ssoAuthToken
	 */
	public String getSsoAuthToken() {
		return this.ssoAuthToken;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object o) {
		// Does not call super.fromObject; every field of this class is copied, including password
		// and ssoAuthToken.
		final LoginRequestMessage msg = (LoginRequestMessage) o;
		this.firstName = msg.firstName;
		this.lastName = msg.lastName;
		this.username = msg.username;
		this.password = msg.password;
		this.register = msg.register;
		this.registrationKey = msg.registrationKey;
		this.serverAddress = msg.serverAddress;
		this.ssoAuthToken = msg.ssoAuthToken;
	}

	/**
	 * Neither branch includes ssoAuthToken.
	 */
	@Override
	public String toString() {
		// The buffer is seeded with the parent's string, so the fields follow it directly.
		final StringBuffer buffer = new StringBuffer(super.toString());
		if (this.register) {
			// Registration output lists the profile fields and the registration key; the password
			// is masked as **** even when it is null.
			buffer.append("REGISTER: ");
			buffer.append("username=").append(this.username);
			buffer.append(", password=").append("****");
			buffer.append(", serverAddress=").append(this.serverAddress);
			buffer.append(", registrationKey=").append(this.registrationKey);
			buffer.append(", firstName=").append(this.firstName);
			buffer.append(", lastName=").append(this.lastName);
		} else {
			// Login output omits the names and the key, and the masked password appears only when
			// one was given. For example, a login with username u and no password prints LOGIN:
			// username=u, serverAddress=... after the parent text.
			buffer.append("LOGIN: ");
			buffer.append("username=").append(this.username);
			if (this.password != null) {
				buffer.append(", password=").append("****");
			}
			buffer.append(", serverAddress=").append(this.serverAddress);
		}
		return buffer.toString();
	}

}
