/*
 * Requests the file versions under the location described by a BackupQueryData, answered by a
 * GetChildrenFileVersionsResultMessage. The data key travels as raw bytes and becomes an
 * IArchiveKey only when getDataKey is called. fromObject copies both the query data and the key
 * bytes from another instance.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.backup.restore.BackupQueryData;

@ResponseType(GetChildrenFileVersionsResultMessage.class)
public class GetChildrenFileVersionsMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = -5829856253965384337L;

    private BackupQueryData backupQueryData;
    /**
     * Within this class the key bytes are set only through fromObject; neither constructor assigns
     * them.
     */
    private byte[] dataKey;

    public GetChildrenFileVersionsMessage() {
    }

    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    public IArchiveKey getDataKey() {
        // Each call builds a new key through the V1 archive key factory, creating it from the
        // stored bytes without metadata.
        IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
        return keyFactory.createWithoutMetadata(dataKey);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public void fromObject(Object o) {
        GetChildrenFileVersionsMessage msg = (GetChildrenFileVersionsMessage) o;
        this.backupQueryData = msg.backupQueryData;
        this.dataKey = msg.dataKey;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        // Appends only the query data after the superclass text; the key bytes never appear in the
        // string.
        buffer.append("<- ").append(backupQueryData);
        return buffer.toString();
    }

}
