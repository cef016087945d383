/*
 * Scan event for the start of a scan. It adds nothing to ScanStatsMessage except its own remote
 * id, so JSON output and copying follow the parent exactly.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.IScanStats;

import java.util.Optional;

public class ScanStartedMessage extends ScanStatsMessage {

    private static final long serialVersionUID = -5994640641841988861L;

    public ScanStartedMessage() {}

    public ScanStartedMessage(Optional<IScanStats> scanStats) {
        super(scanStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
