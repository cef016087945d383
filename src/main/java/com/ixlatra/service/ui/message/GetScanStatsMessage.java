/*
 * Request for the scan statistics of one backup set, identified by a possibly null id, answered
 * with ScanStatsMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(ScanStatsMessage.class)
public class GetScanStatsMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 2032324441325447873L;

    /**
     * Null after the no-argument constructor.
     */
    private Long backupSetId;

    public GetScanStatsMessage() {

    }

    public GetScanStatsMessage(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public void fromObject(Object o) {
        // Copies only backupSetId; super.fromObject is not called.
        final GetScanStatsMessage msg = (GetScanStatsMessage)o;
        this.backupSetId = msg.backupSetId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
