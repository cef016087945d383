// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.messaging.message.Message;

/**
 * A storage server's answer to a CPCSlaveVersionMessage.
 */
public class CPCSlaveVersionResponseMessage extends Message implements ICPCSourceMessage {

    private static final long serialVersionUID = 1L;

    private long version;
    private boolean authorized;
    private TargetComputerUsage newerMountInfo;
    private Long providerClusterGuid;
    private CPCSocialNetworkChangedMessage providerSocialNetwork;

    public CPCSlaveVersionResponseMessage() {
    }

    public CPCSlaveVersionResponseMessage(long version, boolean authorized, TargetComputerUsage newerMountInfo, Long providerClusterGuid, CPCSocialNetworkChangedMessage providerSocialNetwork) {
        this.version = version;
        this.authorized = authorized;
        this.newerMountInfo = newerMountInfo;
        this.providerClusterGuid = providerClusterGuid;
        this.providerSocialNetwork = providerSocialNetwork;
    }

    public long getVersion() {
        return version;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public TargetComputerUsage getNewerMountInfo() {
        return newerMountInfo;
    }

    public Long getProviderClusterGuid() {
        return providerClusterGuid;
    }

    public CPCSocialNetworkChangedMessage getProviderSocialNetwork() {
        return providerSocialNetwork;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[version=" + version + ", authorized=" + authorized + ", newerMountInfo=" + newerMountInfo + ", providerClusterGuid=" + providerClusterGuid + ", providerSocialNetwork=" + providerSocialNetwork + "]";
    }
}
