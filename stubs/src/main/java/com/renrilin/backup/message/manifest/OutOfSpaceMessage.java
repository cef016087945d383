// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.messaging.message.Message;

/** A destination tells its client it is out of space, and why. */
public class OutOfSpaceMessage extends Message implements IBackupServerMessage {

    private static final long serialVersionUID = -3874127755391042210L;

    private OutOfSpaceStats outOfSpaceStats;

    public OutOfSpaceMessage() {
    }

    public OutOfSpaceStats getOutOfSpaceStats() {
        return outOfSpaceStats;
    }
}
