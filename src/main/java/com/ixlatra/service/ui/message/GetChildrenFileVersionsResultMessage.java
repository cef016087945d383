/*
 * Result of a children file-versions query, holding the query data, a SecureFileVersionSet and a
 * batch FileId through ASecureFileVersionsResultMessage. Its ResponseMessageHandler annotation
 * names GetChildrenFileVersionsResponseMessageHandler as the handler for this response.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.messageHandler.GetChildrenFileVersionsResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

@ResponseMessageHandler(GetChildrenFileVersionsResponseMessageHandler.class)
public class GetChildrenFileVersionsResultMessage extends ASecureFileVersionsResultMessage implements IHttpMessage {
    private static final long serialVersionUID = 2804040250059475752L;

    public GetChildrenFileVersionsResultMessage() {
        super();
    }

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet secureFileVersionSet, FileId batchFileId) {
        super(backupQueryData, secureFileVersionSet, batchFileId);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
