/*
 * Carries a BackupStatsSummary as an ordered list of tokens. The summary constructor flattens
 * sixteen values into the TokenMessage, and fromBytes builds a new summary by reading the tokens
 * back in the same order. The two lists must stay in step: adding, removing or reordering a value
 * on one side only shifts every later value.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

public class BackupStatsSummaryMessage extends TokenMessage implements ITrayMessage, IServiceMessage, IHttpMessage,
        IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 2981667630809415775L;

    private BackupStatsSummary stats;

    public BackupStatsSummaryMessage() {
    }

    public BackupStatsSummaryMessage(String value) {
        super(value);
    }

    public BackupStatsSummaryMessage(BackupStatsSummary bs) {
        // The order is fixed: activities, remaining files, files backed up, resume time, status
        // ordinal, receiving, sending and restoring computers, send rate, remaining bytes, total
        // bytes, total files, last and next backup times, then the busy and battery flags.
        super(
                new Object[] { new Integer(bs.getActivities()), new Integer(bs.getSendingNumRemainingFilesToBackup()),
                        new Integer(bs.getNumFilesBackedUp()), new Long(bs.getResumeSystemTime()),
                        new Integer(bs.getBackupStatus().ordinal()), new Long(bs.getReceivingComputer()),
                        new Long(bs.getSendingComputer()), new Long(bs.getRestoringFromComputer()),
                        new Long(bs.getSendingSendRateInBytesPerSec()), new Long(bs.getSendingNumRemainingBytesToSend()),
                        new Long(bs.getSendingTotalNumBytes()), new Integer(bs.getSendingTotalNumFiles()),
                        new Long(bs.getLastBackupTime()), new Long(bs.getNextScheduledTime()),
                        new Boolean(bs.isSystemBusy()), new Boolean(bs.isBatteryBlocked()) });
        // Keeps the original summary, so getStats on the sending side returns it without any
        // parsing.
        stats = bs;
    }

    public BackupStatsSummary getStats() {
        return stats;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);

        StringTokenizer tokens = getTokenizer();
        // With no tokenizer there is nothing to read, and stats keeps its previous value, which is
        // null for a newly created message.
        if (tokens == null) {
            return;
        }

        stats = new BackupStatsSummary();
        stats.addActivities(getInt(tokens));
        stats.setSendingNumRemainingFilesToBackup(getInt(tokens));
        stats.setNumFilesBackedUp(getInt(tokens));
        stats.setResumeSystemTime(getLong(tokens));
        int statusIndex = getInt(tokens);
        // The status travels as its ordinal, so the order of the BackupStatus constants must match
        // on both ends. Token 2, for example, maps to values()[2], and an index outside values()
        // throws ArrayIndexOutOfBoundsException.
        stats.setBackupStatus(CPRule.BackupStatus.values()[statusIndex]);
        stats.setReceivingComputer(getLong(tokens));
        stats.setSendingComputer(getLong(tokens));
        stats.setRestoringFromComputer(getLong(tokens));
        stats.setSendingSendRateInBytesPerSec(getLong(tokens));
        stats.setSendingNumRemainingBytesToSend(getLong(tokens));
        stats.setSendingTotalNumBytes(getLong(tokens));
        stats.setSendingTotalNumFiles(getInt(tokens));
        stats.setLastBackupTime(getLong(tokens));
        stats.setNextScheduledTime(getLong(tokens));
        stats.setSystemBusy(getBoolean(tokens));
        stats.setBatteryBlocked(getBoolean(tokens));
    }

    public long getRemoteId() {
        return 2981667630809415775L;
    }

    @Override
    public String toJson() {
        // Excludes the field named value, so the output carries the stats object and not the raw
        // token text.
        return new RestJsonBuilder().excludeFields("value").create().toJson(this);
    }

}
