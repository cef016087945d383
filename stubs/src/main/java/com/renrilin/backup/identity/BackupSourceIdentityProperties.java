// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.identity;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.hash.IDigestValue;

/** Who a backup source is, as told to a destination: user, organization, guids and data key. */
public class BackupSourceIdentityProperties {

    private final String username;
    private final String email;
    private final String orgName;
    private final int orgId;
    private final int parentOrgId;
    private final String orgUid;
    private final long sourceGuid;
    private final long targetGuid;
    private final SecurityKeyType securityKeyType;
    private final IDigestValue dataKeyChecksum;
    private final IDigestValue secureDataKeyChecksum;
    private final IDigestValue secureDataKeyQAChecksum;

    public BackupSourceIdentityProperties(String username, String email, String orgName, int orgId, int parentOrgId,
            String orgUid, long sourceGuid, long targetGuid, SecurityKeyType securityKeyType, IDigestValue dataKeyChecksum,
            IDigestValue secureDataKeyChecksum, IDigestValue secureDataKeyQAChecksum) {
        this.username = username;
        this.email = email;
        this.orgName = orgName;
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.orgUid = orgUid;
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.securityKeyType = securityKeyType;
        this.dataKeyChecksum = dataKeyChecksum;
        this.secureDataKeyChecksum = secureDataKeyChecksum;
        this.secureDataKeyQAChecksum = secureDataKeyQAChecksum;
    }

    @Override
    public String toString() {
        return "BackupSourceIdentityProperties[username=" + username + ", email=" + email + ", org=" + orgName + "/" + orgId
                + "/" + parentOrgId + "/" + orgUid + ", source=" + sourceGuid + ", target=" + targetGuid + ", keyType="
                + securityKeyType + ", dataKeyChecksum=" + dataKeyChecksum + ", secureDataKeyChecksum=" + secureDataKeyChecksum
                + ", secureDataKeyQAChecksum=" + secureDataKeyQAChecksum + "]";
    }
}
