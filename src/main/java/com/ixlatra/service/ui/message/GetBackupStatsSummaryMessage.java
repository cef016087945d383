/*
 * Empty request for the backup statistics summary, answered by a BackupStatsSummaryMessage and
 * sent from the tray or over HTTP.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(BackupStatsSummaryMessage.class)
public class GetBackupStatsSummaryMessage extends JsonEmptyMessage implements IServiceMessage, ITrayMessage,
        IHttpMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 5263116091352834021L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
