/*
 * Scan event for the end of a scan. Like the start event, it only supplies its own remote id and
 * inherits all JSON and copying behaviour from ScanStatsMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.IScanStats;

import java.util.Optional;

public class ScanStoppedMessage extends ScanStatsMessage {
    
    private static final long serialVersionUID = 6122675251205041629L;

    public ScanStoppedMessage() {}
    
    public ScanStoppedMessage(Optional<IScanStats> scanStats) {
        super(scanStats); 
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
