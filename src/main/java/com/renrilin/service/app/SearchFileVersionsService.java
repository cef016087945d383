/*
 * Runs at most one file-version search at a time, keeping its SearchFileVersionsContext in a
 * one-entry Guava cache under a fixed key that expires after a configured idle period.
 * asyncSearchFileVersions registers the service as a backup listener, tries to clear any previous
 * search, then stores and starts a new context. Backup events come back through the handleEvent
 * overloads, are routed to the cached context, and any result message is decrypted and pushed to
 * the UI; once the context reports finished it is evicted and waiting threads are woken.
 * syncSearchFileVersions builds on the async path and blocks on the service monitor until the
 * context finishes or stalls past SEARCH_TIMEOUT. Every entry point that touches the cache or
 * waits is synchronized on the instance, so wait and notifyAll pair up on the same monitor.
 */
package com.renrilin.service.app;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.messageHandler.SearchFileVersionsResultMessageHandler;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.query.ABackupQueryEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.query.search.CreateSearchArchiveJobEvent;
import com.renrilin.backup.event.query.search.GetSearchArchiveJobEvent;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.backup.BackupService;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.time.StopWatch;

@AuthScope
public class SearchFileVersionsService extends AbstractIdleService implements IAuthorizedService, IBackupListener {

    private static final Logger log = LoggerFactory.getLogger(SearchFileVersionsService.class);

    /**
     * Refreshed from the backup config at each async search start and handed to the result handler
     * on both the synchronous and the event-driven decrypt paths.
     */
    private OsPatternList hiddenPatternList;

    @PropertyContainer
    static class Config {
        /**
         * Read only once, when the static cache below is built at class initialisation, so a new
         * value cannot reach the cache without a restart.
         */
        @Property(name = "c42.SearchFileVersionsService.archiveKey.cache.timeout.minutes", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("Amount of time an archive key will be cached for decrypting search results before expiring")
        public static final TimeProperty ARCHIVE_KEY_CACHE_TIMEOUT_MINUTES = TimeProperty.create(TimeUnit.MINUTES);

        /**
         * Used both as the stall threshold (time since the context last saw an update) and as the
         * length of each wait in the synchronous loop.
         */
        @Property(name = "c42.SearchFileVersionsService.restore.search.file.version.timeout.seconds", defaultValue = "120", requiresRestart = false)
        @PropertyDescription("The maximum number of seconds a file version search will run without receiving results before timing out.")
        public static TimeProperty SEARCH_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Bounds how long the async start and the cancel loop keep retrying before giving up on a
         * previous search; with the default 120 s and 5 s waits in cancel, that is about 24
         * rounds.
         */
        @Property(name = "c42.SearchFileVersionsService.cancel.search.wait.seconds", defaultValue = "120", requiresRestart = false)
        @PropertyDescription("The maximum number of seconds a file version search will run before timing out.")
        public static TimeProperty CANCEL_WAIT = TimeProperty.create(TimeUnit.SECONDS);
    }

    /**
     * Single cache slot; together with maximumSize(1) this means at most one search context is
     * held at any time.
     */
    private static final int CACHE_KEY = 0;

    /**
     * expireAfterAccess drops a context that has not been read for the configured minutes, and
     * every caller treats an absent entry the same as no search running.
     */
    @GuardedBy("this")
    private static final Cache<Integer, SearchFileVersionsContext> searchContextCache = CacheBuilder.newBuilder().expireAfterAccess(Config.ARCHIVE_KEY_CACHE_TIMEOUT_MINUTES.getMillis(),
        TimeUnit.MILLISECONDS).maximumSize(1).initialCapacity(1).ticker(Time.getTestableGuavaCacheTicker()).build();

    private final BackupService backupService;

    private final CPService cpService;

    /**
     * Registered lazily on the first async search and removed again in shutDown.
     */
    private IListener listener;

    @Inject
    public SearchFileVersionsService(final BackupService backupService, final CPService cpService) {
        this.backupService = backupService;
        this.cpService = cpService;
    }

    /**
     * Snapshots the current context so it can tell by identity whether the async call installed a
     * new one; if the previous search could not be cleared or creation failed, async has already
     * set SEVERE and this returns null.
     */
    public synchronized SearchFileVersionsResultMessage syncSearchFileVersions(BackupQueryData backupQueryData, String searchRegex, boolean fileNameOnly, IArchiveKey dataKey) {
        SearchFileVersionsContext previous = searchContextCache.getIfPresent(CACHE_KEY);
        asyncSearchFileVersions(backupQueryData, searchRegex, fileNameOnly, dataKey);
        SearchFileVersionsContext context = searchContextCache.getIfPresent(CACHE_KEY);
        if (context == null || context == previous) {
            log.warn("Search requested, but no context created");
            // something went wrong, return null
            return null;
        }
        // The context stays referenced locally even after processContextEvent evicts it, so
        // isFinished still ends the loop after a notifyAll.
        while (!context.isFinished()) {
            // wait until the search enters its finished state
            if (context.timeSinceLastUpdate() > Config.SEARCH_TIMEOUT.getMillis()) {
                // we timed out
                log.info("Search timed out.  Clearing state.  context={}", context);
                backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                context.cancelSearchFileVersions();
                // clear out the cache
                searchContextCache.invalidate(CACHE_KEY);
                break;
            }
            try {
                log.debug("Waiting for search to complete...");
                // wait releases the monitor so the synchronized handleEvent methods can run and
                // deliver results; it returns on notifyAll or after SEARCH_TIMEOUT.
                this.wait(Config.SEARCH_TIMEOUT.getMillis());
            } catch (InterruptedException e) {
                // something happened to our waiting, bail
                backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                context.cancelSearchFileVersions();
                return null;
            }
        }
        // we're finished, return the result
        SearchFileVersionsResultMessage message = new SearchFileVersionsResultMessage(backupQueryData, context.getFileVersionSet(), true);
        // Decrypts with the caller's key rather than the one stored on the context.
        decryptResults(message, dataKey, this.hiddenPatternList);
        return message;
    }

    /**
     * Order matters: the listener is in place before any request goes out, the hidden patterns are
     * refreshed, any previous search is cleared, and only then is a new context created.
     */
    public synchronized void asyncSearchFileVersions(BackupQueryData backupQueryData, String searchRegex, boolean fileNameOnly, IArchiveKey dataKey) {
        if (listener == null) {
            listener = backupService.addBackupListener(this);
        }

        this.hiddenPatternList = cpService.getConfig().serviceBackup.hiddenFiles.getValue();

        StopWatch sw = new StopWatch();
        sw.start();
        SearchFileVersionsContext context = searchContextCache.getIfPresent(CACHE_KEY);
        // Keeps trying to clear the previous search until the slot is empty or CANCEL_WAIT
        // elapses; the slot can empty through stall eviction here, through cancel's own eviction,
        // or through a finish event handled while cancel waits.
        while (context != null && sw.getTime() < Config.CANCEL_WAIT.getMillis()) {
            // search already in progress, see if we have timed out
            if (context.timeSinceLastUpdate() > Config.SEARCH_TIMEOUT.getMillis()) {
                log.info("Previous search timed out.  Clearing state.  context={}", context);
                // clear out the cache
                searchContextCache.invalidate(CACHE_KEY);
            }
            try {
                // try to cancel it
                cancelSearchFileVersions();
            } catch (InterruptedException e) {
                // An interrupt leaves the context in place, which the check below turns into a
                // SEVERE error.
                break;
            }
            context = searchContextCache.getIfPresent(CACHE_KEY);
        }
        // Starting a second search over a live one would replace the only cache entry while the
        // old search was still sending events, so the request is refused instead.
        if (context != null) {
            log.warn("Could not cancel previous search.  Not starting a new search. context={}", context);
            // we did not timeout but couldn't cancel the previous search, don't start a new one
            backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
            return;
        }
        // The factory may return null, which is reported as a SEVERE failure without touching the
        // cache.
        context = createSearchFileVersionContext(backupQueryData, dataKey);
        if (context == null) {
            log.warn("Failed to create search context");
            backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
            return;
        }
        log.trace("New context={}", context);
        // Stored before the search starts so that events raised for it find this context in
        // processContextEvent.
        searchContextCache.put(CACHE_KEY, context);
        context.startFileVersionsSearch(backupQueryData, searchRegex, fileNameOnly);
    }

    /**
     * Either evicts a stalled context, gives up after CANCEL_WAIT, or sends a cancel once the
     * context allows it; returning does not mean the search has stopped, so callers re-read the
     * cache afterwards.
     */
    public synchronized void cancelSearchFileVersions() throws InterruptedException {
        SearchFileVersionsContext context = searchContextCache.getIfPresent(CACHE_KEY);
        if (context == null) {
            log.debug("No outstanding search");
            // no search running, nothing to do
            return;
        }
        StopWatch sw = new StopWatch();
        sw.start();
        while (context != null) {
            if (context.timeSinceLastUpdate() > Config.SEARCH_TIMEOUT.getMillis()) {
                log.info("Previous search timed out.  Clearing state.  context={}", context);
                // clear out the cache
                searchContextCache.invalidate(CACHE_KEY);
                return;
            }
            if (sw.getTime() > Config.CANCEL_WAIT.getMillis()) {
                log.info("Cancel timed out waiting for previous search to stop");
                return;
            }
            // A cancel is already under way, so it waits up to 5 s for the response while the
            // monitor is released.
            if (context.isCanceling()) {
                log.debug("Waiting for previous search request response to process cancel");
                this.wait(5000);
            } else if (context.canCancel()) {
                log.debug("Previous search has not been canceled");
                break;
            } else {
                // search not canceled, but also not canceling,
                // must still be waiting for response to initial request
                log.debug("Waiting for previous search request response to receive jobId");
                // Without a job id there is nothing to cancel yet, so it waits for the create-job
                // response.
                this.wait(5000);
            }
            // Re-read because a finish event handled during the wait may have evicted the context.
            context = searchContextCache.getIfPresent(CACHE_KEY);
        }

        if (context == null) {
            log.debug("Previous search has completed");
            // we finally have the previous search state to ourselves, our work here is done
            return;
        }

        log.debug("Canceling search for context={}", context);
        context.cancelSearchFileVersions();
        log.debug("context={}", context);
    }

    /**
     * A fresh handler is created for each call through the overridable factory, then given the
     * message, key and hidden patterns.
     */
    private void decryptResults(SearchFileVersionsResultMessage message, IArchiveKey archiveKey, OsPatternList hiddenPatternList) {
        SearchFileVersionsResultMessageHandler messageHandler = createSearchFileVersionsResultMessageHandler();
        messageHandler.handle(message, archiveKey, hiddenPatternList);
    }

    /**
     * Protected so a subclass can supply a different handler.
     */
    protected SearchFileVersionsResultMessageHandler createSearchFileVersionsResultMessageHandler() {
        return new SearchFileVersionsResultMessageHandler(null, null);
    }

    /**
     * Also becomes false once an idle context expires from the cache, even though no finish event
     * was seen.
     */
    public synchronized boolean isSearchInProgress() {
        SearchFileVersionsContext context = searchContextCache.getIfPresent(CACHE_KEY);
        return (context != null);
    }

    public synchronized SearchFileVersionsContext getContext() {
        return searchContextCache.getIfPresent(CACHE_KEY);
    }

    @Override
    protected void startUp() throws Exception {
    }

    @Override
    protected void shutDown() throws Exception {
        if (listener != null) {
            backupService.removeBackupListener(listener);
        }
    }

    /**
     * The three overloads are synchronized so that events run one at a time alongside search and
     * cancel, and so notifyAll in processContextEvent holds the monitor it needs.
     */
    @Override
    public synchronized void handleEvent(SearchFileVersionsEvent event) {
        processContextEvent(event);
    }

    @Override
    public synchronized void handleEvent(CreateSearchArchiveJobEvent event) {
        processContextEvent(event);
    }

    @Override
    public synchronized void handleEvent(GetSearchArchiveJobEvent event) {
        processContextEvent(event);
    }

    /**
     * Caller must hold the instance monitor, because notifyAll without it throws
     * IllegalMonitorStateException. Dispatches by runtime event type to the matching context
     * overload, then decrypts, stores and sends any result, and evicts the context once it is
     * finished.
     */
    private void processContextEvent(ABackupQueryEvent event) {
        SearchFileVersionsContext context = searchContextCache.getIfPresent(CACHE_KEY);
        if (context == null) {
            // search not running, ignore this event
            log.trace("Ignoring search event {}", event);
            return;
        }
        log.trace("Received event={} for context={}", event, context);
        SearchFileVersionsResultMessage message = null;
        if (event instanceof SearchFileVersionsEvent) {
            message = context.handleEvent((SearchFileVersionsEvent) event);
        } else if (event instanceof CreateSearchArchiveJobEvent) {
            message = context.handleEvent((CreateSearchArchiveJobEvent) event);
        } else if (event instanceof GetSearchArchiveJobEvent) {
            message = context.handleEvent((GetSearchArchiveJobEvent) event);
        } else {
            log.warn("Unknown event type received during search");
        }
        if (message != null) {
            // Uses the key stored on the context, since no caller key is available on the event
            // path.
            decryptResults(message, context.getArchiveKey(), this.hiddenPatternList);
            // Stored on the context so syncSearchFileVersions can build its own message from the
            // same set after it wakes.
            context.setFileVersionSet(message.getFileVersionSet());
            log.debug("Sending UI response");
            cpService.getUI().sendSearchFileVersions(message);
        }
        // Checked even when no message was produced, since a cancelled search finishes without
        // results.
        if (context.isFinished()) {
            log.debug("Search complete event={}, context={}", event, context);
            // we're finished, clear the context so it's ready for the next search
            searchContextCache.invalidate(CACHE_KEY);
            // let any waiting threads continue
            this.notifyAll();
        }
    }

    /**
     * Protected so a subclass can supply its own context; the default defers to the static factory
     * on SearchFileVersionsContext.
     */
    protected SearchFileVersionsContext createSearchFileVersionContext(BackupQueryData backupQueryData, IArchiveKey archiveKey) {
        return SearchFileVersionsContext.createSearchFileVersionContext(cpService, backupQueryData, archiveKey);
    }
}
