/*
 * Asks for the backup statistics of one target, carrying the target id as the message's string
 * value. The constructor writes the id as decimal text and fromBytes parses it back, so 42 travels
 * as "42".
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.utils.LangUtils;

@ResponseType(BackupStatsMessage.class)
public class GetBackupStatsMessage extends JsonStringMessage implements IServiceMessage, IHttpMessage,
        IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -8946484441340146571L;

    private long targetId;

    public GetBackupStatsMessage() {
    }

    public GetBackupStatsMessage(long targetId) {
        super("" + targetId);
        this.targetId = targetId;
    }

    public long getTargetId() {
        return targetId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        if (LangUtils.hasValue(getValue())) {
            // An empty value keeps targetId at 0; non-numeric text throws NumberFormatException.
            targetId = new Long(getValue());
        }
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
