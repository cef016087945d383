/*
 * Holds a status snapshot of the running application as plain fields, each with a getter and a
 * setter: identity, version, locale, authorization, user names, license, OS and feature sets. The
 * sender fills it through the setters. On the receiving side, fromObject copies every field from
 * another instance after the superclass has copied its own part. No setter checks or converts its
 * input, so nulls and empty strings pass through unchanged.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.licensedfeature.LicensedFeatureAllowance;
import com.renrilin.utils.Os;
import com.google.common.collect.ImmutableCollection;

import java.util.Set;

public class ApplicationStatusMessage extends AbstractServiceResponseMessage implements
        IWebSocketEventMessage,
        IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -7170505781474720290L;

    /**
     * Stays zero until setGuid is called; being a long, it has no null state, unlike the String
     * fields.
     */
    private long guid;
    private String productVersion;
    private String buildNumber;
    private String locale;
    private boolean authorized;
    private boolean blocked;
    private String osHostname;

    private String username;
    private String firstName;
    private String lastName;

    private boolean trialLicense;

    private boolean dataKeyExists;
    /**
     * Null until set; the shown code never fills it in.
     */
    private Os os;
    private String macRootVolumeName;

    /**
     * Stored by reference: setDisabledFeatures keeps the caller's set, so later changes to that
     * set show through this message.
     */
    private Set<FeatureToggle> disabledFeatures;
    /**
     * Guava's ImmutableCollection cannot be changed through the getter; setLicensedFeatures
     * replaces the whole reference instead.
     */
    private ImmutableCollection<LicensedFeatureAllowance> licensedFeatures;

    public ApplicationStatusMessage() {
    }

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getOsHostname() {
        return osHostname;
    }

    public void setOsHostname(String osHostname) {
        this.osHostname = osHostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isTrialLicense() {
        return trialLicense;
    }

    public void setTrialLicense(boolean trialLicense) {
        this.trialLicense = trialLicense;
    }

    public boolean isDataKeyExists() {
        return dataKeyExists;
    }

    public void setDataKeyExists(boolean dataKeyExists) {
        this.dataKeyExists = dataKeyExists;
    }

    public Os getOs() {
        return os;
    }

    public void setOs(Os os) {
        this.os = os;
    }

    public String getMacRootVolumeName() {
        return macRootVolumeName;
    }

    public void setMacRootVolumeName(String macRootVolumeName) {
        this.macRootVolumeName = macRootVolumeName;
    }

    public Set<FeatureToggle> getDisabledFeatures() {
        return disabledFeatures;
    }

    public void setDisabledFeatures(Set<FeatureToggle> disabledFeatures) {
        this.disabledFeatures = disabledFeatures;
    }

    public ImmutableCollection<LicensedFeatureAllowance> getLicensedFeatures() {
        return licensedFeatures;
    }

    /**
     * The parameter name differs from the field, but the value is stored in licensedFeatures.
     */
    public void setLicensedFeatures(ImmutableCollection<LicensedFeatureAllowance> immutableCollection) {
        this.licensedFeatures = immutableCollection;
    }

    /**
     * Same value as serialVersionUID.
     */
    public long getRemoteId() {
        return -7170505781474720290L;
    }

    /**
     * The cast throws ClassCastException for any other type, but only after the superclass part
     * has already been copied. Every field goes through its setter, and both collections end up
     * shared with o rather than copied.
     */
    @Override
    public void fromObject(Object o) {
        // Lets the superclass copy its own state before the status fields.
        super.fromObject(o);

        ApplicationStatusMessage msg = (ApplicationStatusMessage) o;
        setGuid(msg.getGuid());
        setProductVersion(msg.getProductVersion());
        setBuildNumber(msg.getBuildNumber());
        setLocale(msg.getLocale());
        setAuthorized(msg.isAuthorized());
        setBlocked(msg.isBlocked());
        setOsHostname(msg.getOsHostname());
        setUsername(msg.getUsername());
        setFirstName(msg.getFirstName());
        setLastName(msg.getLastName());
        setTrialLicense(msg.isTrialLicense());
        setDataKeyExists(msg.isDataKeyExists());
        setOs(msg.getOs());
        setMacRootVolumeName(msg.getMacRootVolumeName());
        setDisabledFeatures(msg.getDisabledFeatures());
        setLicensedFeatures(msg.getLicensedFeatures());
    }

}
