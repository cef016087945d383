// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.ComputerType;
import com.ixlatra.common.OrgType;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.hash.IDigestValue;
import com.renrilin.protos.shared.common.CoreStructure;

import java.util.Properties;

/**
 * Logs this device in to the authority, or registers it: a manual login carries the password hash and new data keys, an
 * automatic one the login key. Built with the Builder.
 */
public class CPCLoginMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    public enum LoginType {
        MANUAL, AUTO
    }

    private LoginType loginType;
    private String username;
    private String password;
    private long guid;
    private String appCode;
    private boolean register;
    private String firstName;
    private String lastName;
    private String registrationKey;
    private String computerName;
    private String computerSerialNumber;
    private String address;
    private int port;
    private OrgType orgType;
    private ComputerType computerType;
    private IArchiveKey dataKey;
    private IEncryptedArchiveKey secureDataKey;
    private SecurityKeyType securityKeyType;
    private IDigestValue dataKeyChecksum;
    private String productVersion;
    private Long configDate;
    private long socialNetworkDate;
    private String ssoAuthToken;
    private IArchiveKey loginKey;
    private long duplicateGuidDetectionCounter;
    private boolean guidGenerated;
    private CoreStructure.SecurityMode securityMode;
    private Long authDate;
    private X509PublicKey transportPublicKey;
    private Properties properties = new Properties();

    public CPCLoginMessage() {
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public long getGuid() {
        return guid;
    }

    public String getAppCode() {
        return appCode;
    }

    public boolean isRegister() {
        return register;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getComputerSerialNumber() {
        return computerSerialNumber;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public OrgType getOrgType() {
        return orgType;
    }

    public ComputerType getComputerType() {
        return computerType;
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    public IEncryptedArchiveKey getSecureDataKey() {
        return secureDataKey;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public IDigestValue getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public Long getConfigDate() {
        return configDate;
    }

    public long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    public String getSsoAuthToken() {
        return ssoAuthToken;
    }

    public IArchiveKey getLoginKey() {
        return loginKey;
    }

    public long getDuplicateGuidDetectionCounter() {
        return duplicateGuidDetectionCounter;
    }

    public boolean isGuidGenerated() {
        return guidGenerated;
    }

    public CoreStructure.SecurityMode getSecurityMode() {
        return securityMode;
    }

    public Long getAuthDate() {
        return authDate;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[loginType=" + loginType + ", username=" + username + ", guid=" + guid + ", register=" + register
                + ", computerName=" + computerName + ", address=" + address + ":" + port + ", productVersion=" + productVersion + ", configDate="
                + configDate + ", socialNetworkDate=" + socialNetworkDate + ", securityKeyType=" + securityKeyType + "]";
    }

    /**
     * Sets the fields of a login message one by one.
     */
    public static class Builder {

        private final CPCLoginMessage msg = new CPCLoginMessage();

        public Builder(LoginType loginType) {
            msg.loginType = loginType;
        }

        public Builder username(String username) {
            msg.username = username;
            return this;
        }

        public Builder password(String password) {
            msg.password = password;
            return this;
        }

        public Builder guid(long guid) {
            msg.guid = guid;
            return this;
        }

        public Builder appCode(String appCode) {
            msg.appCode = appCode;
            return this;
        }

        public Builder register(boolean register) {
            msg.register = register;
            return this;
        }

        public Builder firstName(String firstName) {
            msg.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            msg.lastName = lastName;
            return this;
        }

        public Builder registrationKey(String registrationKey) {
            msg.registrationKey = registrationKey;
            return this;
        }

        public Builder computerName(String computerName) {
            msg.computerName = computerName;
            return this;
        }

        public Builder computerSerialNumber(String computerSerialNumber) {
            msg.computerSerialNumber = computerSerialNumber;
            return this;
        }

        public Builder adddress(String address) {
            msg.address = address;
            return this;
        }

        public Builder port(int port) {
            msg.port = port;
            return this;
        }

        public Builder orgType(OrgType orgType) {
            msg.orgType = orgType;
            return this;
        }

        public Builder computerType(ComputerType computerType) {
            msg.computerType = computerType;
            return this;
        }

        public Builder dataKey(IArchiveKey dataKey) {
            msg.dataKey = dataKey;
            return this;
        }

        public Builder secureDataKey(IEncryptedArchiveKey secureDataKey) {
            msg.secureDataKey = secureDataKey;
            return this;
        }

        public Builder securityKeyType(SecurityKeyType securityKeyType) {
            msg.securityKeyType = securityKeyType;
            return this;
        }

        public Builder dataKeyChecksum(IDigestValue dataKeyChecksum) {
            msg.dataKeyChecksum = dataKeyChecksum;
            return this;
        }

        public Builder productVersion(String productVersion) {
            msg.productVersion = productVersion;
            return this;
        }

        public Builder configDate(Long configDate) {
            msg.configDate = configDate;
            return this;
        }

        public Builder socialNetworkDate(long socialNetworkDate) {
            msg.socialNetworkDate = socialNetworkDate;
            return this;
        }

        public Builder ssoAuthToken(String ssoAuthToken) {
            msg.ssoAuthToken = ssoAuthToken;
            return this;
        }

        public Builder loginKey(IArchiveKey loginKey) {
            msg.loginKey = loginKey;
            return this;
        }

        public Builder duplicateGuidDetectionCounter(long duplicateGuidDetectionCounter) {
            msg.duplicateGuidDetectionCounter = duplicateGuidDetectionCounter;
            return this;
        }

        public Builder guidGenerated(boolean guidGenerated) {
            msg.guidGenerated = guidGenerated;
            return this;
        }

        public Builder securityMode(CoreStructure.SecurityMode securityMode) {
            msg.securityMode = securityMode;
            return this;
        }

        public Builder authDate(Long authDate) {
            msg.authDate = authDate;
            return this;
        }

        public CPCLoginMessage build() {
            return msg;
        }
    }
}
