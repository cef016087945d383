/*
 * Collects one SecurityKeyInfo per entry added, returning them in insertion order.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.backup.SecurityKeyInfo;

import java.util.ArrayList;
import java.util.List;

public class RestorePrivateKeyResponse extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -8028182690874455447L;

    private List<SecurityKeyInfo> securityKeyInfoList = new ArrayList<SecurityKeyInfo>();

    /**
     * Appends without checking for null or duplicates.
     */
    public void addSecurityKeyInfo(SecurityKeyInfo info) {
        securityKeyInfoList.add(info);
    }

    public List<SecurityKeyInfo> getSecurityKeyInfoList() {
        return securityKeyInfoList;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        RestorePrivateKeyResponse msg = (RestorePrivateKeyResponse) o;
        // Copies the base fields first, then shares msg's list by reference.
        securityKeyInfoList = msg.securityKeyInfoList;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
