/*
 * Query for all versions matching a BackupQueryData, answered by a GetAllVersionsResultMessage.
 * The query data is held by the ABackupQueryMessage superclass.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.backup.restore.BackupQueryData;

@ResponseType(GetAllVersionsResultMessage.class)
public class GetAllVersionsMessage extends ABackupQueryMessage implements IHttpMessage {
    private static final long serialVersionUID = -7752752584264506632L;

    public GetAllVersionsMessage() {
    }

    public GetAllVersionsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
