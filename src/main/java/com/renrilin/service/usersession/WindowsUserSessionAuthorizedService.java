/*
 * Ties Windows session-end handling to backup state. startUp registers on the event bus and gives
 * the session a callback for end-session queries, and shutDown undoes both in reverse order. The
 * callback allows logoff and does nothing else when the warning setting is off. When the backup is
 * totally complete, it allows logoff and shuts the service lifecycle down. Otherwise it resumes
 * backups and blocks logoff with a localized message. A later completed-backup event lifts that
 * block.
 */
package com.renrilin.service.usersession;

import com.ixlatra.service.CPText;
import com.ixlatra.service.event.BackupStoppedServiceEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.usersession.WindowsUserSession;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.BooleanSetting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Our integration with Windows User Session and interaction support.
 */
@AuthScope
public class WindowsUserSessionAuthorizedService extends AbstractIdleService implements IAuthorizedService, IBackupListener {

    private static final Logger log = LoggerFactory.getLogger(WindowsUserSessionAuthorizedService.class, "WIN_USER_SESSION:: ");

    /**
     * Defaults to true, so the logoff warning is active unless the general setting turns it off.
     */
    static final BooleanSetting ENABLE_SETTING = new BooleanSetting("device_logoffWarning_enable", true);

    private static final String NLS_LOGOFF_MESSAGE = "OS.Windows.LogoffScreen.Message";

    private final EventBus eventBus;
    private final BackupService backupService;
    private final WindowsUserSession userSession;
    private final ISettingsManager settingsManager;
    private final IServiceLifecycle lifecycle;
    private final IPauseBackupService pauseBackupService;

    @Inject
    WindowsUserSessionAuthorizedService(final EventBus eventBus,
                                        final BackupService backupService,
                                        final WindowsUserSession userSession,
                                        final ISettingsManager settingsManager,
                                        final IServiceLifecycle lifecycle,
                                        final IPauseBackupService pauseBackupService) {
        this.eventBus = Objects.requireNonNull(eventBus);
        this.backupService = Objects.requireNonNull(backupService);
        this.userSession = Objects.requireNonNull(userSession);
        this.settingsManager = Objects.requireNonNull(settingsManager);
        this.lifecycle = lifecycle;
        this.pauseBackupService = pauseBackupService;
    }

    @Override
    protected void startUp() throws Exception {
        Preconditions.checkState(WindowsUserSession.isEnv());
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();
        // Registering before the session starts means a backup-stopped event can reach
        // handleBackupStopped and lift any block the callback sets.
        eventBus.register(this);
        userSession.startUserSession(this::handleQueryEndSessionMessage);
        log.info("STARTED User Session in {}", sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();
        // The session is stopped before unregistering, the reverse of startUp.
        userSession.stopUserSession();
        eventBus.unregister(this);
        log.info("STOPPED in {}", sw);
    }

    /**
     * Returns true to let the session end and false to hold it. Example: with the setting on and a
     * backup still running, it returns false, resumes backups and shows the blocking message. With
     * the setting on and nothing pending, it returns true and shuts the lifecycle down.
     */
    boolean handleQueryEndSessionMessage() {
        if (!settingsManager.getGeneralSetting(ENABLE_SETTING)) {
            // skip blocking all together
            log.debug("SKIP logoff warning, disabled via {} setting.", ENABLE_SETTING.getName());
            return true;
        }

        final boolean allowLogoff = backupService.isBackupTotallyComplete();
        if (allowLogoff) {
            log.info("SKIP logoff warning, no backup in progress. Shutting down. EXIT!");
            lifecycle.shutdown();
        } else {
            // Resuming paused backups lets the pending work run toward completion, which is the
            // event handleBackupStopped waits for.
            pauseBackupService.forceResumeAllBackups();
            userSession.blockLogoff(CPText.getString(NLS_LOGOFF_MESSAGE));
            log.info("Logoff BLOCKED!");
        }

        return allowLogoff;
    }

    @Subscribe
    public void handleBackupStopped(final BackupStoppedServiceEvent event) {
        // A stop that did not complete leaves any existing block in place; only a completed backup
        // unblocks logoff.
        if (!event.getEvent().isCompleted()) {
            log.info("SKIP allowing logoff, backup is not yet complete.");
            return;
        }

        userSession.unblockLogoff();
        log.info("Logoff ALLOWED");
    }

    /**
     * Pass-throughs used by the REST handler; they return the session's optional unchanged, and
     * the handler treats an empty one as an error.
     */
    Optional<Boolean> isLogoffBlock() {
        return userSession.isLogoffBlock();
    }

    Optional<Boolean> sendLogoff() {
        return userSession.sendLogoff();
    }
}
