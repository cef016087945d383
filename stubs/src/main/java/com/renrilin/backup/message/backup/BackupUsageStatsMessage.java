// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.message.backup;

import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.messaging.message.Message;

/** A client's usage stats, for a version 1 destination or the authority. */
public class BackupUsageStatsMessage extends Message {

    private static final long serialVersionUID = 6213570417261583901L;

    private BackupUsageStats usageStats;

    public BackupUsageStatsMessage() {
    }

    public BackupUsageStatsMessage(BackupUsageStats usageStats) {
        this.usageStats = usageStats;
    }

    @Override
    public String toString() {
        return super.toString() + usageStats;
    }
}
