/*
 * Carries license state to the UI as a web socket event and as JSON. It holds the license,
 * authentication flags and credentials, the security key setup, authorization rules, a block flag,
 * an optional reauthorization error and the licensed feature set. Fields are filled through
 * setters. Key objects are stored in DataKey and SecureDataKeyQA form and converted back to
 * archive key interfaces when read. fromObject copies every field from another instance, the
 * message serves as its own event source, and toJson asks for password and salt fields to be
 * excluded.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.event.IEvent;
import com.renrilin.licensedfeature.LicensedFeature;
import com.renrilin.licensedfeature.LicensedFeatureAllowance;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public class UpdateLicenseMessage extends JsonResponseMessage implements IServiceMessage, IEvent, IWebSocketEventMessage {

	/**
	 * getRemoteId also returns this value, so changing it changes the id the message is known by
	 * remotely.
	 */
	private static final long serialVersionUID = -1344160344231585264L;

	private ILicense license;
	private boolean authenticated;
	private String username;
	private String password;
	private boolean updateConfigPassword;
	/**
	 * Stays AccountPassword until setSecurityKey replaces it.
	 */
	private SecurityKeyType securityKeyType = SecurityKeyType.AccountPassword;
	private boolean dataKeyExists;
	private boolean secureDataKeyExists;
	private boolean secureDataKeyUpdateRequired = false;
	private SecureDataKeyQA secureDataKeyQA;
	private DataKey customKey;
	private AuthorizeRules authorizeRules;
	private boolean blocked;
	/**
	 * Optional; toString prints it only when it is non-null.
	 */
	private Enum<?> reauthorizeError;

	/**
	 * Null until setLicensedFeatures runs, so getLicensedFeatures may return null.
	 */
	private Set<LicensedFeature> licensedFeatures;

	public ILicense getLicense() {
		return this.license;
	}

	public void setLicense(ILicense license) {
		this.license = license;
	}

	public void setAuthenticated(boolean b) {
		this.authenticated = b;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setUsername(String s) {
		this.username = s;
	}

	public String getUsername() {
		return this.username;
	}

	public void setPassword(String s) {
		this.password = s;
	}

	public String getPassword() {
		return this.password;
	}

	public void setUpdateConfigPassword(boolean b) {
		this.updateConfigPassword = b;
	}

	public boolean isUpdateConfigPassword() {
		return this.updateConfigPassword;
	}

	/**
	 * Sets all five key-related values together. The encrypted QA key and the custom key are
	 * converted on entry into the stored forms, and getSecureDataKeyQA and getCustomKey convert
	 * them back.
	 */
	public void setSecurityKey(SecurityKeyType type, boolean dataKeyExists,
	    boolean secureDataKeyExists, IEncryptedArchiveKey secureDataKeyQA,
	    IArchiveKey customKey) {
		this.securityKeyType = type;
		this.dataKeyExists = dataKeyExists;
		this.secureDataKeyExists = secureDataKeyExists;
		this.secureDataKeyQA = SecureDataKeyQA.fromEncryptedArchiveKey(secureDataKeyQA);
		this.customKey = DataKey.fromArchiveKey(customKey);
	}

	public SecurityKeyType getSecurityKeyType() {
		return securityKeyType;
	}

	public boolean isDataKeyExists() {
		return dataKeyExists;
	}

	public boolean isSecureDataKeyExists() {
		return secureDataKeyExists;
	}

	public void setSecureDataKeyUpdateRequired(boolean required) {
		this.secureDataKeyUpdateRequired = required;
	}

	public boolean isSecureDataKeyUpdateRequired() {
		return secureDataKeyUpdateRequired;
	}

	/**
	 * Builds the returned key from the stored SecureDataKeyQA on each call instead of keeping the
	 * original argument.
	 */
	public IEncryptedArchiveKey getSecureDataKeyQA() {
		return SecureDataKeyQA.toEncryptedArchiveKey(this.secureDataKeyQA);
	}

	public IArchiveKey getCustomKey() {
		return DataKey.toArchiveKey(this.customKey);
	}

	public AuthorizeRules getAuthorizeRules() {
		return authorizeRules;
	}

	public void setAuthorizeRules(AuthorizeRules authorizeRules) {
		this.authorizeRules = authorizeRules;
	}

	@Override
	public String getName() {
		// Uses the fully qualified class name, whereas UsersMessage uses the simple name.
		return getClass().getName();
	}

	@Override
	public Object getSource() {
		return this;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public Set<LicensedFeature> getLicensedFeatures() {
		return licensedFeatures;
	}

	/**
	 * Keeps only each allowance's feature, so allowances naming the same feature collapse into one
	 * set entry; a null collection throws NullPointerException.
	 */
	public void setLicensedFeatures(Collection<LicensedFeatureAllowance> licensedFeatureAllowances) {
		this.licensedFeatures = licensedFeatureAllowances.stream()
			.map(LicensedFeatureAllowance::getLicensedFeature)
			.collect(Collectors.toSet());
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object obj) {
		// An argument of another type throws ClassCastException. License, rules, key and feature
		// set references are shared with the source rather than copied.
		final UpdateLicenseMessage msg = (UpdateLicenseMessage) obj;
		this.license = msg.license;
		this.authenticated = msg.authenticated;
		this.password = msg.password;
		this.username = msg.username;
		this.updateConfigPassword = msg.updateConfigPassword;
		this.securityKeyType = msg.securityKeyType;
		this.dataKeyExists = msg.dataKeyExists;
		this.secureDataKeyExists = msg.secureDataKeyExists;
		this.secureDataKeyQA = msg.secureDataKeyQA;
		this.customKey = msg.customKey;
		this.authorizeRules = msg.authorizeRules;
		this.blocked = msg.blocked;
		this.reauthorizeError = msg.reauthorizeError;
		this.licensedFeatures = msg.licensedFeatures;
		this.secureDataKeyUpdateRequired = msg.secureDataKeyUpdateRequired;
	}

	@Override
	public String toString() {
		// Password and custom key are not written; the flags, username, key type, QA key, rules
		// and features are, plus the reauthorization error when non-null.
		final StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append("[ ");
		buffer.append("authenticated=").append(authenticated);
		buffer.append(", updateConfigPassword=").append(updateConfigPassword);
		buffer.append(", username=").append(username);
		buffer.append(", securityKeyType=").append(securityKeyType);
		buffer.append(", dataKeyExists=").append(dataKeyExists);
		buffer.append(", secureDataKeyExists=").append(secureDataKeyExists);
		buffer.append(", secureDataKeyUpdateRequired=").append(secureDataKeyUpdateRequired);
		buffer.append(", secureDataKeyQA=").append(secureDataKeyQA);
		buffer.append(", authorizeRules=").append(authorizeRules);
		buffer.append(", blocked=").append(blocked);
		if (reauthorizeError != null) {
			buffer.append(", reauthorizeError=").append(reauthorizeError);
		}
		buffer.append(", licensedFeatures=").append(licensedFeatures);
		buffer.append(" ]");
		return buffer.toString();
	}

    @Override
    public String toJson() {
	    final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
	    // Names password and salt as fields for the builder to exclude from the JSON, since this
	    // message holds a password field.
	    jsonBuilder.excludeFields("password", "salt");
	    final String json = jsonBuilder.create().toJson(this);
	    return json;
    }

    public void setReauthorizeError(Enum<?> reauthorizeError) {
		this.reauthorizeError = reauthorizeError;
	}

	public Enum<?> getReauthorizeError() {
		return reauthorizeError;
	}

}
