/*
 * Event carrying a RestoreStats snapshot. Source, target and target flag are taken from that
 * snapshot at construction. Its JSON leaves out the current-file fields.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.restore.RestoreStats;
import com.google.common.annotations.VisibleForTesting;

public class RestoreStatsMessage extends BackupMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -4114037447115641241L;

    /**
     * Field names passed to excludeFields in toJson; they must match the serialised field names
     * for the exclusion to work.
     */
    @VisibleForTesting
    public static final String CURRENT_FILE_FIELD = "currentFile";
    public static final String CURRENT_NUM_BYTES_TO_RESTORE_FIELD = "currentNumBytesToRestore";
    public static final String CURRENT_NUM_BYTES_RESTORED_FIELD = "currentNumBytesRestored";

    private RestoreStats restoreStats;

    /**
     * restoreStats must not be null, since its getters are called before the field is stored. This
     * is the only constructor.
     */
    public RestoreStatsMessage(RestoreStats restoreStats) {
        super(restoreStats.getSourceId(), restoreStats.getTargetId(), restoreStats.isBackupTarget());
        this.restoreStats = restoreStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toJson() {
        // Builds a serializer that drops the three named fields, so they are absent from the JSON.
        return new RestJsonBuilder().excludeFields(CURRENT_FILE_FIELD, CURRENT_NUM_BYTES_RESTORED_FIELD,
                CURRENT_NUM_BYTES_TO_RESTORE_FIELD).create().toJson(this);
    }

    @Override
    public void fromObject(Object o) {
        // Copies the base fields first, then shares msg's stats object by reference.
        super.fromObject(o);
        RestoreStatsMessage msg = (RestoreStatsMessage) o;
        restoreStats = msg.restoreStats;
    }

}
