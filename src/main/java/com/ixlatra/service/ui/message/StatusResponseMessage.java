/*
 * The service's reply to StatusQueryMessage, carrying the state the UI needs: user, authority, org
 * type, upgrade and license state, locale, host, restore folder, OS details, reauthorization error
 * and bandwidth service type. Values arrive through the constructor, while remoteUI is set only
 * through its setter or fromObject. fromObject copies another instance field by field after the
 * base class copies its own state. toJson leaves password-like fields out of the JSON, and
 * toString leaves out the password. The annotation routes handling to
 * StatusResponseMessageHandler.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.User;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.StatusResponseMessageHandler;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager;
import com.renrilin.utils.Os;

/**
 * This response message returns the state of the service requested by the UI in the
 * StatusQueryMessage.
 */
@ResponseMessageHandler(StatusResponseMessageHandler.class)
public class StatusResponseMessage extends AbstractServiceResponseMessage implements IUIConnectCheckMessage, IHttpMessage {
    private static final long serialVersionUID = -2060338839892226038L;
    private User user;
    private AuthorityLocation authority;
    /**
     * ENTERPRISE applies only to the no-argument constructor; the full constructor overwrites it
     * with whatever is passed, including null.
     */
    private OrgType orgType = OrgType.ENTERPRISE;
    private boolean upgrading = false;
    private UpdateLicenseMessage licenseMessage;
    private String password;
    private String locale;
    private String websiteHost;
    private String defaultRestoreFolder;
    private Os os;
    private String macRootVolumeName;
    private boolean remoteUI = false; // default
    private BandwidthDatarateServiceManager.ServiceType dtrServiceType;
    private Enum<?> reauthorizeError;
    /**
     * Captured from CPVersion when the instance is created. Being final, it is not copied by
     * fromObject, so a copied message keeps the local product version.
     */
    private final String productVersion = CPVersion.getProductVersion();

    public StatusResponseMessage() {
    }

    /**
     * remoteUI is not a parameter; it keeps its false default until setRemoteUI or fromObject
     * changes it.
     */
    public StatusResponseMessage(User user, AuthorityLocation authority, OrgType orgType, boolean upgrading, String password, UpdateLicenseMessage licenseMessage, String locale,
            String webHost, String defaultRestoreFolder, Os os, String macRootVolumeName, Enum<?> reauthorizeError, BandwidthDatarateServiceManager.ServiceType dtrServiceType) {
        this.dtrServiceType = dtrServiceType;
        this.user = user;
        this.authority = authority;
        this.orgType = orgType;
        this.upgrading = upgrading;
        this.password = password;
        this.licenseMessage = licenseMessage;
        this.locale = locale;
        this.websiteHost = webHost;
        this.defaultRestoreFolder = defaultRestoreFolder;
        this.os = os;
        this.macRootVolumeName = macRootVolumeName;
        this.reauthorizeError = reauthorizeError;
    }

    public Os getOs() {
        return os;
    }

    public User getUser() {
        return this.user;
    }

    public AuthorityLocation getAuthority() {
        return this.authority;
    }

    public OrgType getOrgType() {
        return this.orgType;
    }

    public boolean isUpgrading() {
        return this.upgrading;
    }

    public UpdateLicenseMessage getLicenseMessage() {
        return this.licenseMessage;
    }

    public String getPassword() {
        return this.password;
    }

    public String getLocale() {
        return locale;
    }

    public String getWebsiteHost() {
        return websiteHost;
    }

    /**
     * @return the default restore folder
     */
    public String getDefaultRestoreFolder() {
        return defaultRestoreFolder;
    }

    public String getMacRootVolumeName() {
        return macRootVolumeName;
    }

    public Enum<?> getReauthorizeError() {
        return reauthorizeError;
    }

    public BandwidthDatarateServiceManager.ServiceType getDTRServiceType() {
        return this.dtrServiceType;
    }

    @Override
    public void fromObject(Object o) {
        // The base state is copied first. The cast throws ClassCastException if o is not a
        // StatusResponseMessage.
        super.fromObject(o);
        StatusResponseMessage msg = (StatusResponseMessage) o;
        this.user = msg.user;
        this.authority = msg.authority;
        this.orgType = msg.orgType;
        this.upgrading = msg.upgrading;
        this.licenseMessage = msg.licenseMessage;
        this.password = msg.password;
        this.locale = msg.locale;
        this.websiteHost = msg.websiteHost;
        this.defaultRestoreFolder = msg.defaultRestoreFolder;
        this.os = msg.os;
        this.macRootVolumeName = msg.macRootVolumeName;
        this.reauthorizeError = msg.reauthorizeError;
        // Copied here even though no constructor sets it, so a copy carries the source's remote UI
        // flag.
        this.remoteUI = msg.remoteUI;
        this.dtrServiceType = msg.dtrServiceType;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toJson() {
        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // Fields with these names are left out of the JSON, so the password held by this message
        // never reaches the JSON output even though getPassword returns it.
        jsonBuilder.excludeFields("referenceId", "password", "salt");
        return jsonBuilder.create().toJson(this);
    }

    @Override
    public String toString() {
        // The password is never appended. The last three values appear only when non-null, and
        // macRootVolumeName is labelled macRootDriveName in the output.
        StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append(this.user);
        buffer.append(", ").append(this.authority);
        buffer.append(", orgType=").append(this.orgType);
        buffer.append(", upgrading=").append(this.upgrading);
        buffer.append(", ").append(getLicenseMessage());
        buffer.append(", locale=").append(locale);
        buffer.append(", websiteHost=").append(websiteHost);
        buffer.append(", defaultRestoreFolder=").append(defaultRestoreFolder);
        buffer.append(", os=").append(os);
        if (null != macRootVolumeName) {
            buffer.append(", macRootDriveName=").append(macRootVolumeName);
        }
        if (null != reauthorizeError) {
            buffer.append(", reauthorizeError=").append(reauthorizeError);
        }
        if (null != dtrServiceType) {
            buffer.append(", dtrServiceType=").append(dtrServiceType);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public boolean isRemoteUI() {
        return remoteUI;
    }

    public void setRemoteUI(boolean remoteUI) {
        this.remoteUI = remoteUI;
    }

}
