// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.query.search;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.query.ABackupQueryEvent;
import com.renrilin.backup.jobmanager.JobId;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.protos.shared.v3.ArchiveSearchStructure;

/** The destination made (or failed to make) a search job. */
public class CreateSearchArchiveJobEvent extends ABackupQueryEvent {

    private final MessageRequestGuid messageRequestGuid;
    private final JobId jobId;
    private final ArchiveSearchStructure.ArchiveSearchJobErrors error;

    public CreateSearchArchiveJobEvent(IBackupEntity backupEntity, BackupQueryData backupQueryData,
            MessageRequestGuid messageRequestGuid, JobId jobId, ArchiveSearchStructure.ArchiveSearchJobErrors error) {
        super(backupEntity, backupQueryData);
        this.messageRequestGuid = messageRequestGuid;
        this.jobId = jobId;
        this.error = error;
    }

    public MessageRequestGuid getMessageRequestGuid() {
        return messageRequestGuid;
    }

    public JobId getJobId() {
        return jobId;
    }

    public ArchiveSearchStructure.ArchiveSearchJobErrors getError() {
        return error;
    }
}
