package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Retrieve the content of a file from the archive.
 * <ul>
 * <li>IN: ABackupQueryMessage containing the backup query data</li>
 * <li>OUT: GetFileContentsResultMessage containing the FileContents</li>
 * </ul>
 *
 */
@ResponseType(GetFileContentsResultMessage.class)
public class GetFileContentsMessage extends ABackupQueryMessage implements IHttpMessage {

    /**
     * This value is also the remote id, so changing it changes the id the message is sent under.
     */
    static final long serialVersionUID = 3020469699300612362L;

    public GetFileContentsMessage() {
    }

    public GetFileContentsMessage(BackupQueryData backupQueryData) {
        // The query data selects which archived file's contents to return.
        super(backupQueryData);
    }


    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
