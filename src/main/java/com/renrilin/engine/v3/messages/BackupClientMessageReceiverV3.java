/*
 * Hands the out-of-space statistics carried by an incoming OutOfSpaceMessage to the backup client
 * supplied at construction, through its setOutOfSpace method.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.engine.v3.BackupClientV3;

public class BackupClientMessageReceiverV3 {
    private BackupClientV3 target;

    public BackupClientMessageReceiverV3(BackupClientV3 backupTarget) {
        this.target = backupTarget;
    }

    /**
     * The message is not checked or kept; only its stats object is passed on.
     */
    public void receiveMessage(OutOfSpaceMessage message) {
        OutOfSpaceStats stats = message.getOutOfSpaceStats();
        target.setOutOfSpace(stats);
    }
}
