// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.MountVersionTx;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.messaging.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Introduces this device to a storage server of an authority: its version, its login key or access
 * token, the destinations it uses and the mount version of its usage.
 */
public class CPCSlaveVersionMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long version;
    private long minimumVersion;
    private IArchiveKey loginKey;
    private long masterClusterGuid;
    private boolean usingStorageNode;
    private String accessToken;
    private MountVersionTx mountVersionTx;
    private List<Long> destinationGuids = new ArrayList<>();
    private boolean includeProviderSocialNetwork;
    private final Properties properties = new Properties();

    public CPCSlaveVersionMessage() {
    }

    public CPCSlaveVersionMessage(long version, long minimumVersion, IArchiveKey loginKey, long masterClusterGuid,
            boolean usingStorageNode, String accessToken) {
        this.version = version;
        this.minimumVersion = minimumVersion;
        this.loginKey = loginKey;
        this.masterClusterGuid = masterClusterGuid;
        this.usingStorageNode = usingStorageNode;
        this.accessToken = accessToken;
    }

    public long getVersion() {
        return version;
    }

    public long getMinimumVersion() {
        return minimumVersion;
    }

    public IArchiveKey getLoginKey() {
        return loginKey;
    }

    public long getMasterClusterGuid() {
        return masterClusterGuid;
    }

    public boolean isUsingStorageNode() {
        return usingStorageNode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public MountVersionTx getMountVersionTx() {
        return mountVersionTx;
    }

    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        this.mountVersionTx = mountVersionTx;
    }

    public List<Long> getDestinationGuids() {
        return destinationGuids;
    }

    public void setDestinationGuids(List<Long> destinationGuids) {
        this.destinationGuids = destinationGuids;
    }

    public boolean isIncludeProviderSocialNetwork() {
        return includeProviderSocialNetwork;
    }

    public void setIncludeProviderSocialNetwork(boolean includeProviderSocialNetwork) {
        this.includeProviderSocialNetwork = includeProviderSocialNetwork;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[version=" + version + ", minimumVersion=" + minimumVersion + ", masterClusterGuid="
                + masterClusterGuid + ", usingStorageNode=" + usingStorageNode + ", destinationGuids=" + destinationGuids
                + ", mountVersionTx=" + mountVersionTx + "]";
    }
}
