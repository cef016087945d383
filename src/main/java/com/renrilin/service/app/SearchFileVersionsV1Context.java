/*
 * Runs a search as one searchFileVersions request to either a backup server or a backup client,
 * and treats the first response as the whole result. The context counts as running as soon as the
 * request is sent, and can be cancelled at any time. When the peer is not connected, cancel posts
 * a synthetic empty-result event so the search can still reach its finished state.
 */
package com.renrilin.service.app;

import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Objects;

/**
 * Search context that sends a single searchFileVersions request to either a backup server or a backup client.
 */
public class SearchFileVersionsV1Context extends SearchFileVersionsContext {

    private static final Logger log = LoggerFactory.getLogger(SearchFileVersionsV1Context.class);

    /**
     * Exactly one of this field and backupClient is non-null, chosen by the constructor used;
     * every call site branches on backupClient being null.
     */
    private final IBackupServer backupServer;

    private final IBackupClient backupClient;

    SearchFileVersionsV1Context(IBackupServer backupServer, BackupQueryData backupQueryData, IArchiveKey archiveKey) {
        super(backupQueryData, archiveKey);
        // Fails with NullPointerException before any field is assigned, so the null check on the
        // other target always picks a real peer.
        Objects.requireNonNull(backupServer);
        this.backupServer = backupServer;
        this.backupClient = null;
    }

    SearchFileVersionsV1Context(IBackupClient backupClient, BackupQueryData backupQueryData, IArchiveKey archiveKey) {
        super(backupQueryData, archiveKey);
        Objects.requireNonNull(backupClient);
        this.backupServer = null;
        this.backupClient = backupClient;
    }

    @Override
    public void startFileVersionsSearch(BackupQueryData backupQueryData, String searchRegex, boolean fileNameOnly) {
        // The base start runs before the request goes out; the batch is built from the query
        // data's last file id and batch size.
        super.startFileVersionsSearch(backupQueryData, searchRegex, fileNameOnly);
        final BackupCiphers ciphers = getArchiveKey().getBackupCiphers();
        final FileVersionSetBatch batchREF = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(), backupQueryData.getBatchSize());
        if (backupClient == null) {
            backupServer.searchFileVersions(backupQueryData, searchRegex, fileNameOnly, ciphers, batchREF);
        } else {
            backupClient.searchFileVersions(backupQueryData, searchRegex, fileNameOnly, ciphers, batchREF);
        }
        // Marked running only after the request is issued, with no intermediate job-id phase as in
        // V3.
        setRunning();
    }

    @Override
    public boolean canCancel() {
        // V1 search always has the context to cancel
        return true;
    }

    @Override
    public void cancelSearchFileVersions() {
        // The base cancel runs before the peer is contacted.
        super.cancelSearchFileVersions();
        if (backupClient == null) {
            backupServer.cancelSearchFileVersions();
            // A disconnected server cannot send a reply, so an empty-result event is posted
            // through sendEvent, giving handleEvent a response to finish on.
            if (!backupServer.isConnected()) {
                log.info("Server not connected");
                backupServer.sendEvent(new SearchFileVersionsEvent(backupServer, backupQueryData, new SecureFileVersionSet(), true, archvieKey));
            }
        } else {
            backupClient.cancelSearchFileVersions(0, 0L);
            if (!backupClient.isConnected()) {
                log.info("Client not connected");
                backupClient.sendEvent(new SearchFileVersionsEvent(backupClient, backupQueryData, new SecureFileVersionSet(), true, archvieKey));
            }
        }
    }

    @Override
    public SearchFileVersionsResultMessage handleEvent(SearchFileVersionsEvent event) {
        setLastUpdate();
        if (isCanceling()) {
            // this search has already been canceled, and the client either won't respond or has responded with a cancel.  drop this response
            setFinished();
            return null;
        }
        boolean hasErrorCode = event.getBackupQueryData().getErrorCode() != null;
        if (hasErrorCode) {
            log.info("An error occurred during search. error={}", event.getBackupQueryData().getErrorCode());
        }
        SearchFileVersionsResultMessage msg = new SearchFileVersionsResultMessage(event.getBackupQueryData(), event.getFileVersionSet(), true);
        setFinished();
        return msg;
    }
}
