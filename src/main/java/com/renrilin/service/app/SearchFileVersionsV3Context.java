/*
 * Runs a search as an archive search job on a backup client, in two phases. The start request
 * returns a request GUID. A matching CreateSearchArchiveJobEvent then supplies the job id and
 * marks the context running, and GetSearchArchiveJobEvent reports job status until a terminal
 * status finishes it. Events whose GUID differs from the stored one are ignored. Cancelling needs
 * the job id, so canCancel stays false until it arrives.
 */
package com.renrilin.service.app;

import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.event.query.search.CreateSearchArchiveJobEvent;
import com.renrilin.backup.event.query.search.GetSearchArchiveJobEvent;
import com.renrilin.backup.jobmanager.JobId;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.v3.ArchiveSearchStructure;

/**
 * Search context that runs the file version search as an archive search job on the backup client.
 */
public class SearchFileVersionsV3Context extends SearchFileVersionsContext {

    private static final Logger log = LoggerFactory.getLogger(SearchFileVersionsV3Context.class);

    /**
     * No null check, unlike V1; the constructor takes a client only.
     */
    private final IBackupClient backupClient;

    /**
     * Set by startFileVersionsSearch; both event handlers dereference it, so they must not run
     * before a search has started.
     */
    private MessageRequestGuid requestGuid;

    /**
     * Null until job creation succeeds; canCancel and cancelSearchFileVersions both depend on it.
     */
    private JobId jobId;

    @Override
    public String toString() {
        return super.toString() + " requestGuid=" + requestGuid + " jobId=" + jobId;
    }

    public JobId getJobId() {
        return jobId;
    }

    SearchFileVersionsV3Context(IBackupClient backupClient, BackupQueryData backupQueryData, IArchiveKey archiveKey) {
        super(backupQueryData, archiveKey);
        this.backupClient = backupClient;
    }

    @Override
    public void startFileVersionsSearch(BackupQueryData backupQueryData, String searchRegex, boolean fileNameOnly) {
        super.startFileVersionsSearch(backupQueryData, searchRegex, fileNameOnly);
        final BackupCiphers ciphers = getArchiveKey().getBackupCiphers();
        final FileVersionSetBatch batchREF = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(), backupQueryData.getBatchSize());
        // Unlike V1, the context is not marked running here; that waits for the job id in the
        // create-job event.
        requestGuid = backupClient.searchFileVersions(backupQueryData, searchRegex, fileNameOnly, ciphers, batchREF);
    }

    @Override
    public boolean canCancel() {
        return jobId != null;
    }

    @Override
    public void cancelSearchFileVersions() {
        // The service's timeout paths can call this before a job id arrives; in that case the call
        // returns before the base cancel and sends nothing.
        if (jobId == null) {
            log.warn("Attempt to cancel search file versions job without jobId");
            return;
        }
        super.cancelSearchFileVersions();
        // Cancels by job id and the query's source id.
        backupClient.cancelSearchFileVersions(jobId.getId(), backupQueryData.getSourceId());
        // When the client is not connected, an ERROR status event carrying the same request GUID
        // is posted; it passes the GUID filter and finishes the search through the ERROR branch
        // with SEVERE set.
        if (!backupClient.isConnected()) {
            log.debug("Client not connected");
            backupClient.sendEvent(new GetSearchArchiveJobEvent(backupClient, backupQueryData, requestGuid, new FileVersionSet(), ArchiveSearchStructure.SearchArchiveJobStatus.ERROR,
                ArchiveSearchStructure.ArchiveSearchJobErrors.ARCHIVE_NOT_READY));
        }
    }

    @Override
    public SearchFileVersionsResultMessage handleEvent(CreateSearchArchiveJobEvent event) {
        // The stall timer is refreshed even for events with another GUID, because this runs before
        // the GUID filter.
        setLastUpdate();
        if (!requestGuid.equals(event.getMessageRequestGuid())) {
            log.debug("Invalid request guid. Ignoring event={} context={}", event, this);
            return null;
        }
        SearchFileVersionsResultMessage message;
        // On success no message is returned, so nothing goes to the UI yet; the job id enables
        // cancelling and the context becomes running.
        if (event.getError() == null) {
            log.debug("received jobId={}", event.getJobId().getId());
            jobId = event.getJobId();
            setRunning();
            message = null;
        } else {
            // search failed
            log.warn("CreateSearchArchiveJob failed: {}", event.getError());
            // On failure, SEVERE and an empty file-version set are returned for the UI.
            event.getBackupQueryData().setErrorCode(BackupQueryErrorCode.SEVERE);
            message = new SearchFileVersionsResultMessage(event.getBackupQueryData(), new FileVersionSet(), true);
        }
        return message;
    }

    @Override
    public SearchFileVersionsResultMessage handleEvent(GetSearchArchiveJobEvent event) {
        log.trace("Received {} files in messageRequestGuid={} status={}", event.getStats().size(), event.getMessageRequestGuid(), event.getStatus());
        // Here, unlike the create handler, the GUID filter runs before setLastUpdate, so foreign
        // events do not reset the stall timer.
        if (!requestGuid.equals(event.getMessageRequestGuid())) {
            log.trace("Ignoring search event={}, context={}", event, this);
            return null;
        }
        setLastUpdate();
        boolean sendResults = false;
        switch (event.getStatus()) {
        // Partial results are dropped, so the UI only ever receives the final set.
        case WORKING:
            // search not finished yet, ignore these results
            log.trace("Incomplete results ignored");
            return null;
        case ERROR:
            if (event.getError().isPresent()) {
                log.warn("GetSearchArchiveJobEvent failed: {}", event.getError().get());
            } else {
                log.warn("Archive search error, but no error reason given.  event{} context={}", event, this);
            }
            event.getBackupQueryData().setErrorCode(BackupQueryErrorCode.SEVERE);
            sendResults = true;
            break;
        case DONE:
            log.debug("Search complete event={}, fileVersions={}, context={}", event, event.getStats().getFileVersions(), this);
            sendResults = true;
            break;
        // A cancelled job finishes without a message, so the service evicts the context but sends
        // nothing to the UI.
        case CANCELLED:
            log.debug("Search canceled event={}, context={}", event, this);
            setFinished();
            break;
        // An unrecognised status is treated as a failure: SEVERE is set and the search finishes
        // with whatever stats the event carries.
        default:
            log.warn("Unknown status returned in search results. event={} context={}", event, this);
            event.getBackupQueryData().setErrorCode(BackupQueryErrorCode.SEVERE);
            sendResults = true;
            break;
        }
        // ERROR, DONE and unknown statuses all end here, finishing the context and returning the
        // event's stats as the result.
        if (sendResults) {
            setFinished();
            return new SearchFileVersionsResultMessage(event.getBackupQueryData(), event.getStats(), true);
        }
        return null;
    }
}
