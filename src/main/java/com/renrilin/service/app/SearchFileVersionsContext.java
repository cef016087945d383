/*
 * Holds the base state for one file-version search over a backup archive. The static factory picks
 * the context from the query: a backup server when the target is this machine's own guid,
 * otherwise a backup client whose archive type selects the V1 or V3 context. When the lookup
 * fails, the factory sets a SEVERE error code and returns null. Instances track the last update
 * time, a cancel request and running and finished flags, and they hold a copy of the versions
 * found; subclasses supply cancel support and override the event handlers, which return null here.
 */
package com.renrilin.service.app;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.query.search.CreateSearchArchiveJobEvent;
import com.renrilin.backup.event.query.search.GetSearchArchiveJobEvent;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

public abstract class SearchFileVersionsContext {
    private static final Logger log = LoggerFactory.getLogger(SearchFileVersionsContext.class);

    protected final BackupQueryData backupQueryData;
    /**
     * Kept under this spelling; getArchiveKey returns it.
     */
    protected final IArchiveKey archvieKey;

    /**
     * Millisecond time of the last activity, set at construction and at each search start, and
     * read by timeSinceLastUpdate.
     */
    private long lastUpdate;
    private boolean canceling;
    private boolean running;
    private boolean finished;
    private FileVersionSet fileVersionSet;

    public SearchFileVersionsContext(final BackupQueryData backupQueryData, final IArchiveKey archiveKey) {
        this.backupQueryData = backupQueryData;
        this.archvieKey = archiveKey;
        this.canceling = false;
        setLastUpdate();
    }

    /**
     * Creates the search context for the query's target, or returns null and sets an error code on the query data.
     */
    public static SearchFileVersionsContext createSearchFileVersionContext(CPService cpService,
        final BackupQueryData backupQueryData, final IArchiveKey archiveKey) {

        SearchFileVersionsContext context = null;

        // see if we have a source
        if (cpService.getIdentityInfo().getGuid() == backupQueryData.getTargetId()) {
            // When the query targets this machine, the backup is looked up as a server by its
            // backup id.
            final IBackupServer source =
                cpService.getBackupController().getBackupServer(backupQueryData.getBackupId());
            if (source != null) {
                // v1 archive
                context = new SearchFileVersionsV1Context(source, backupQueryData, archiveKey);
            } else {
                // no backup server
                backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                log.error("No source! - {}", backupQueryData);
            }
        } else {
            final IBackupClient target =
                cpService.getBackupController().getBackupClient(backupQueryData.getTargetId());
            // Callers must check for null: the missing-server and missing-client paths both leave
            // context null after recording the error on the query data.
            if (target == null) {
                // no backup client
                backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                log.error("No target! - {}", backupQueryData);
            } else {
                // Only ARCHIVE_V1 gets the V1 context; every other archive type gets V3.
                if (target.getArchiveType() == ArchiveType.ARCHIVE_V1) {
                    // v1 archive
                    context = new SearchFileVersionsV1Context(target, backupQueryData, archiveKey);
                } else {
                    // v3 archive
                    context = new SearchFileVersionsV3Context(target, backupQueryData, archiveKey);
                }
            }
        }

        return context;
    }

    public long timeSinceLastUpdate() {
        final long now = Time.getNowInMillis();
        // Clamps to zero when the clock has moved backwards: lastUpdate 5000 with now 4000 gives
        // 0, while now 7000 gives 2000.
        if (now < lastUpdate) {
            return 0;
        } else {
            return now - lastUpdate;
        }
    }

    protected void setLastUpdate() {
        lastUpdate = Time.getNowInMillis();
    }

    public boolean isCanceling() {
        return canceling;
    }

    public boolean isRunning() {
        return running;
    }

    protected void setRunning() {
        this.running = true;
    }

    public boolean isFinished() {
        return finished;
    }

    protected void setFinished() {
        // Finishing clears running, so isRunning turns false once isFinished turns true.
        this.running = false;
        this.finished = true;
    }

    public IArchiveKey getArchiveKey() {
        return archvieKey;
    }

    public FileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }

    protected void setFileVersionSet(final FileVersionSet fileVersionSet) {
        // Builds a new set holding the given versions instead of keeping the caller's set object;
        // a null argument fails with NullPointerException.
        this.fileVersionSet = new FileVersionSet();
        this.fileVersionSet.addAll(fileVersionSet.getFileVersions());
    }

    public void startFileVersionsSearch(final BackupQueryData backupQueryData, final String searchRegex,
        final boolean fileNameOnly) {
        // The base version only refreshes lastUpdate; its parameters are for subclasses.
        lastUpdate = Time.getNowInMillis();
    }

    public abstract boolean canCancel();

    public void cancelSearchFileVersions() {
        // Only records the request; nothing here stops any work, and the flag is never cleared.
        canceling = true;
    }

    public SearchFileVersionsResultMessage handleEvent(final SearchFileVersionsEvent event) {
        // The default handlers return null for events that a subclass does not handle.
        return null;
    }

    public SearchFileVersionsResultMessage handleEvent(final CreateSearchArchiveJobEvent event) {
        return null;
    }

    public SearchFileVersionsResultMessage handleEvent(final GetSearchArchiveJobEvent event) {
        return null;
    }

    @Override
    public String toString() {
        return "backupQueryData=" + backupQueryData +
            " lastUpdate=" + lastUpdate +
            " canceling=" + canceling;
    }
}
