// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.query.search;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.query.ABackupQueryEvent;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.protos.shared.v3.ArchiveSearchStructure;

import java.util.Optional;

/** The state and results of a search job. */
public class GetSearchArchiveJobEvent extends ABackupQueryEvent {

    private final MessageRequestGuid messageRequestGuid;
    private final FileVersionSet stats;
    private final ArchiveSearchStructure.SearchArchiveJobStatus status;
    private final ArchiveSearchStructure.ArchiveSearchJobErrors error;

    public GetSearchArchiveJobEvent(IBackupEntity backupEntity, BackupQueryData backupQueryData,
            MessageRequestGuid messageRequestGuid, FileVersionSet stats,
            ArchiveSearchStructure.SearchArchiveJobStatus status, ArchiveSearchStructure.ArchiveSearchJobErrors error) {
        super(backupEntity, backupQueryData);
        this.messageRequestGuid = messageRequestGuid;
        this.stats = stats;
        this.status = status;
        this.error = error;
    }

    public MessageRequestGuid getMessageRequestGuid() {
        return messageRequestGuid;
    }

    public FileVersionSet getStats() {
        return stats;
    }

    public ArchiveSearchStructure.SearchArchiveJobStatus getStatus() {
        return status;
    }

    public Optional<ArchiveSearchStructure.ArchiveSearchJobErrors> getError() {
        return Optional.ofNullable(error);
    }
}
