// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;

import java.util.Properties;

/**
 * The authority's answer to a login: the user, the licence, the keys, the social network, the config and what the UI
 * should tell the user.
 */
public class CPCLoginResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1L;

    private int userId;
    private CPLicense license;
    private IArchiveKey loginKey;
    private Long authDate;
    private Long newGuid;
    private IArchiveKey dataKey;
    private IEncryptedArchiveKey secureDataKey;
    private IEncryptedArchiveKey secureDataKeyQA;
    private boolean secureDataKeyUpdateRequired;
    private CPCSocialNetworkChangedMessage social;
    private String configXml;
    private Long configDate;
    private String clientPublicAddress;
    private long reauthorizeInterval;
    private CloudType cloudType;
    private boolean enforceCompliance;
    private boolean keepDataKeyThroughReassign;
    private boolean showWelcomeAlert;
    private boolean showReassignIdentityAlert;
    private boolean showDuplicateIdentityAlert;
    private Properties properties = new Properties();

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public CPLicense getLicense() {
        return license;
    }

    public void setLicense(CPLicense license) {
        this.license = license;
    }

    public IArchiveKey getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(IArchiveKey loginKey) {
        this.loginKey = loginKey;
    }

    public Long getAuthDate() {
        return authDate;
    }

    public void setAuthDate(Long authDate) {
        this.authDate = authDate;
    }

    public Long getNewGuid() {
        return newGuid;
    }

    public void setNewGuid(Long newGuid) {
        this.newGuid = newGuid;
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    public void setDataKey(IArchiveKey dataKey) {
        this.dataKey = dataKey;
    }

    public IEncryptedArchiveKey getSecureDataKey() {
        return secureDataKey;
    }

    public void setSecureDataKey(IEncryptedArchiveKey secureDataKey) {
        this.secureDataKey = secureDataKey;
    }

    public IEncryptedArchiveKey getSecureDataKeyQA() {
        return secureDataKeyQA;
    }

    public void setSecureDataKeyQA(IEncryptedArchiveKey secureDataKeyQA) {
        this.secureDataKeyQA = secureDataKeyQA;
    }

    public boolean getSecureDataKeyUpdateRequired() {
        return secureDataKeyUpdateRequired;
    }

    public void setSecureDataKeyUpdateRequired(boolean secureDataKeyUpdateRequired) {
        this.secureDataKeyUpdateRequired = secureDataKeyUpdateRequired;
    }

    public CPCSocialNetworkChangedMessage getSocial() {
        return social;
    }

    public void setSocial(CPCSocialNetworkChangedMessage social) {
        this.social = social;
    }

    public String getConfigXml() {
        return configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    public Long getConfigDate() {
        return configDate;
    }

    public void setConfigDate(Long configDate) {
        this.configDate = configDate;
    }

    public String getClientPublicAddress() {
        return clientPublicAddress;
    }

    public void setClientPublicAddress(String clientPublicAddress) {
        this.clientPublicAddress = clientPublicAddress;
    }

    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthorizeInterval) {
        this.reauthorizeInterval = reauthorizeInterval;
    }

    public CloudType getCloudType() {
        return cloudType;
    }

    public void setCloudType(CloudType cloudType) {
        this.cloudType = cloudType;
    }

    public boolean isEnforceCompliance() {
        return enforceCompliance;
    }

    public void setEnforceCompliance(boolean enforceCompliance) {
        this.enforceCompliance = enforceCompliance;
    }

    public boolean isKeepDataKeyThroughReassign() {
        return keepDataKeyThroughReassign;
    }

    public void setKeepDataKeyThroughReassign(boolean keepDataKeyThroughReassign) {
        this.keepDataKeyThroughReassign = keepDataKeyThroughReassign;
    }

    public boolean isShowWelcomeAlert() {
        return showWelcomeAlert;
    }

    public void setShowWelcomeAlert(boolean showWelcomeAlert) {
        this.showWelcomeAlert = showWelcomeAlert;
    }

    public boolean isShowReassignIdentityAlert() {
        return showReassignIdentityAlert;
    }

    public void setShowReassignIdentityAlert(boolean showReassignIdentityAlert) {
        this.showReassignIdentityAlert = showReassignIdentityAlert;
    }

    public boolean isShowDuplicateIdentityAlert() {
        return showDuplicateIdentityAlert;
    }

    public void setShowDuplicateIdentityAlert(boolean showDuplicateIdentityAlert) {
        this.showDuplicateIdentityAlert = showDuplicateIdentityAlert;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    @Override
    public String toString() {
        return super.toString() + "[userId=" + userId + ", newGuid=" + newGuid + ", authDate=" + authDate + ", configDate=" + configDate
                + ", cloudType=" + cloudType + ", license=" + license + "]";
    }
}
