package com.renrilin.backup;

import com.ixlatra.common.backup.BackupComputer;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.path.ScanStatsV3;
import com.renrilin.engine.v3.settings.TrafficShapingEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.keys.BackupSetId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.net.ITrafficShapingListener;
import com.renrilin.throttle.IThrottlerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Holds this computer's backup entities (a client per target it backs up to, a server per source
 * that backs up to it), the backup config, the licence, the data key and the throttling state, and
 * delivers backup events: each event goes to the handler given at set up (the controller's
 * {@code handleEvent} overloads, which call back into the ones here) and then to every backup
 * listener. {@link #sendEvent} delivers on one event thread, in order; {@link #sendEventSynchronously}
 * on the caller's thread.
 */
public abstract class BackupManager implements IBackupManager, IScanProxy {

    private static final Logger log = LoggerFactory.getLogger(BackupManager.class);
    private static final long DEFAULT_FILE_RETRY_DELAY = 15L * 60 * 1000;

    /** Takes config change events for the subclass's {@code handleEvent} overloads. */
    protected final IListener listener = new Listener(this);
    /** The backup clients by source and target. */
    protected final Map<BackupId, IBackupClient> backupClients = new ConcurrentHashMap<>();

    private final Map<BackupId, IBackupServer> backupServers = new ConcurrentHashMap<>();
    private final Map<Long, Long> requestedBackupTargets = new ConcurrentHashMap<>();
    private final List<IListener> backupListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ITrafficShapingListener> trafficShapingListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService eventExecutor = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "backup-events");
        t.setDaemon(true);
        return t;
    });
    private final BackupManagerContext context;
    private final BackupSetsManager backupSetsManager;

    private volatile IListener eventHandler;
    private volatile ILicense license;
    private volatile IArchiveKey dataKey;
    private volatile BackupCiphers backupCiphers;
    private volatile IThrottlerService throttlerService;
    private volatile boolean setUp;
    private volatile boolean started;
    private volatile boolean backupEnabled;
    private volatile BackupNotReadyCode backupNotReadyCode = BackupNotReadyCode.DISABLED;
    private volatile boolean userActive = true;
    private volatile long globalWriteRateLimit;

    protected BackupManager(BackupManagerContext context) {
        this.context = context;
        this.backupSetsManager = new BackupSetsManager(this);
    }

    // ---- set up and life cycle

    /**
     * Takes the licence and data key, makes a client for each available target and sends every
     * later event to {@code eventHandler}'s {@code handleEvent} overloads.
     */
    public synchronized void setUp(ILicense license, Collection<IBackupIdentity> sources, Collection<IBackupIdentity> targets,
            Object eventHandler, IArchiveKey dataKey) {
        this.license = license;
        this.eventHandler = new Listener(eventHandler);
        setDataKey(dataKey, false, false);
        for (IBackupIdentity target : targets) {
            if (target instanceof BackupComputer) {
                try {
                    createBackupClient((BackupComputer) target);
                } catch (BackupException e) {
                    log.warn("Unable to create backup client for target={}, {}", target.getGuid(), e.getMessage());
                }
            }
        }
        log.info("BackupManager set up. sources={}, targets={}, clients={}", sources.size(), targets.size(), backupClients.size());
        setUp = true;
    }

    public boolean isSetUp() {
        return setUp;
    }

    public synchronized void tearDown() {
        stop();
        setUp = false;
        for (IBackupClient client : new ArrayList<>(backupClients.values())) {
            deleteBackupClient(client);
        }
        for (IBackupServer server : new ArrayList<>(backupServers.values())) {
            deleteBackupServer(server);
        }
        requestedBackupTargets.clear();
    }

    @Override
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (IBackupClient client : backupClients.values()) {
            client.setBackupSystemStarted(true);
        }
        log.info("Backup started");
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        for (IBackupClient client : backupClients.values()) {
            client.setBackupSystemStarted(false);
        }
        log.info("Backup stopped");
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public synchronized void enableBackup(boolean enable, BackupNotReadyCode code) {
        backupEnabled = enable;
        backupNotReadyCode = enable ? null : code;
        log.info("Backup {}. code={}", enable ? "enabled" : "disabled", code);
    }

    public boolean isBackupEnabled() {
        return backupEnabled;
    }

    /** Why backup is disabled, or null while it is enabled. */
    public BackupNotReadyCode getBackupNotReadyCode() {
        return backupNotReadyCode;
    }

    /** Something changed that a waiting backup or restore may act on. */
    public void wakeupSelector(WakeupCode wakeupCode) {
        log.debug("wakeupSelector {}", wakeupCode);
        for (IBackupClient client : backupClients.values()) {
            if (client.isUsingForBackup() && client.isConnected()) {
                client.sendBackupReadyCheck();
            }
        }
    }

    // ---- what the subclass decides

    /** True when this computer may back up at all (licence, data key). */
    public abstract boolean isSourceBackupAllowed();

    /** True once the backup config has been received. */
    public abstract boolean isConfigValid();

    public abstract void performBackupEntityCheck();

    public abstract boolean shouldUseV1Stats();

    public abstract IScanStats getActiveScanStats(BackupSetId backupSetId);

    public abstract ScanStatsV3 getV3ScanStats(BackupSetId backupSetId);

    // ---- config, licence, keys

    public BackupConfig getConfig() {
        return context.getConfig();
    }

    public BackupComputer getSelf() {
        return context.getSelf();
    }

    public BackupSetsManager getBackupSetsManager() {
        return backupSetsManager;
    }

    public ILicense getLicense() {
        return license;
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    /**
     * Our own data key for our own entities; an archive of someone else can't be opened here.
     */
    public IArchiveKey getDataKey(IBackupEntity backupEntity, DataKeyInfo dataKeyInfo) {
        return backupEntity.isSameOwner() ? dataKey : null;
    }

    /**
     * Takes a new data key. With {@code notifyClients} each client hears of the new key's checksum
     * when the key changed or {@code securityChanged} says its protection did.
     */
    public synchronized void setDataKey(IArchiveKey newKey, boolean notifyClients, boolean securityChanged) {
        final boolean changed = !Objects.equals(dataKey, newKey);
        dataKey = newKey;
        backupCiphers = newKey == null ? null : new BackupCiphers(newKey);
        if (notifyClients && (changed || securityChanged)) {
            for (IBackupClient client : backupClients.values()) {
                client.dataKeyChanged(newKey == null ? null : newKey.getHash());
            }
        }
    }

    /** The ciphers of our data key, or null before there is one. */
    public BackupCiphers getBackupCiphers() {
        return backupCiphers;
    }

    /** How long failed files of a backup set wait to be tried again: until its next backup. */
    public long getFileRetryDelay(Long backupSetId) {
        final BackupSetConfig set = backupSetId == null ? null : getConfig().backupSets.get(backupSetId);
        final Long frequency = set == null ? null : set.retentionPolicy.backupFrequency.getValue();
        return frequency == null ? DEFAULT_FILE_RETRY_DELAY : frequency;
    }

    /** Makes every client check its archive again, e.g. after the key's protection changed. */
    public void validateClients() {
        for (IBackupClient client : backupClients.values()) {
            client.setValidationNeeded(true, false);
        }
    }

    // ---- throttling and traffic shaping

    public void initThrottleService() {
        throttlerService = context.getThrottlerService().get();
    }

    public String getThrottlerInfo() {
        return throttlerService == null ? "" : throttlerService.getInfo();
    }

    /** The user is at the computer: the active CPU rate applies. */
    public void setActive() {
        userActive = true;
        setPriority(getConfig().activeThrottleRate.getValue());
    }

    /** The user is away: the idle CPU rate applies. */
    public void setToIdle() {
        userActive = false;
        setPriority(getConfig().idleThrottleRate.getValue());
    }

    /** Applies the user's present state again, e.g. after a rate setting changed. */
    public void idleCheck() {
        if (userActive) {
            setActive();
        } else {
            setToIdle();
        }
    }

    private void setPriority(Integer rate) {
        if (throttlerService != null && rate != null) {
            throttlerService.setPriority(rate);
        }
    }

    /**
     * The write rate limit in bytes per second, 0 for none; every traffic-shaping listener hears of it.
     */
    public void setGlobalWriteRateLimit(long bytesPerSecond) {
        globalWriteRateLimit = bytesPerSecond;
        final TrafficShapingEvent event = new TrafficShapingEvent(bytesPerSecond);
        for (ITrafficShapingListener l : trafficShapingListeners) {
            l.handleEvent(event);
        }
    }

    /** The mean send rate, in bytes per second, of the clients that are backing up; 0 when none is. */
    public double getAverageSendRate() {
        return backupClients.values().stream()
                .filter(IBackupClient::isBackingUp)
                .mapToDouble(client -> client.getStats().getSendRateInBytesPerSec())
                .average()
                .orElse(0D);
    }

    public long getGlobalWriteRateLimit() {
        return globalWriteRateLimit;
    }

    public boolean addTrafficShapingListener(ITrafficShapingListener trafficShapingListener) {
        return trafficShapingListeners.addIfAbsent(trafficShapingListener);
    }

    public boolean removeTrafficShapingListener(ITrafficShapingListener trafficShapingListener) {
        return trafficShapingListeners.remove(trafficShapingListener);
    }

    // ---- entities

    /** Makes (or returns) the client that backs this computer up to {@code target}. */
    public IBackupClient createBackupClient(BackupComputer target) throws BackupException {
        final BackupId backupId = new BackupId(getSelf().getGuid(), target.getGuid());
        final IBackupClient existing = backupClients.get(backupId);
        if (existing != null) {
            return existing;
        }
        final IBackupClient client;
        try {
            client = context.getClientFactory().create(new BackupEntityContext(getSelf(), target, this), target.isTarget(),
                    context.getShadowFileProvider().get());
        } catch (RuntimeException e) {
            throw new BackupException("Unable to create backup client for " + backupId + ": " + e.getMessage());
        }
        client.setBackupSystemStarted(started);
        backupClients.put(backupId, client);
        log.info("Created backup client {}", client.getIdPair());
        return client;
    }

    /**
     * This computer takes no backups from other computers, so no server is made; the caller gets
     * null.
     */
    public IBackupServer createBackupServer(BackupComputer source) throws BackupException {
        log.debug("No backup server for source={}", source.getGuid());
        return null;
    }

    public void deleteBackupClient(IBackupClient client) {
        if (backupClients.remove(client.getBackupId()) != null) {
            client.closeEntity(IBackupEntity.DisconnectReason.CLOSED);
            log.info("Deleted backup client {}", client.getIdPair());
        }
    }

    public void deleteBackupServer(IBackupServer server) {
        if (backupServers.remove(server.getBackupId()) != null) {
            server.closeEntity(IBackupEntity.DisconnectReason.CLOSED);
            log.info("Deleted backup server {}", server.getIdPair());
        }
    }

    /** The archive folder of a source: its own path, or a folder named by its guid under the manifest path. */
    public String buildManifestPath(BackupComputer source) {
        final String own = source.getManifestPath();
        if (own != null && !own.isEmpty()) {
            return own;
        }
        return new File(getConfig().manifestPath.getValue(), Long.toString(source.getGuid())).getPath();
    }

    /** Drops the client backing up to {@code targetGuid}, e.g. when that computer got a new guid. */
    public void removeBackupClient(long targetGuid) {
        final IBackupClient client = getBackupClient(targetGuid);
        if (client != null) {
            deleteBackupClient(client);
        }
    }

    public List<IBackupClient> getBackupClients() {
        return new ArrayList<>(backupClients.values());
    }

    /** The version 1 client backing up to {@code targetGuid}, or null. */
    public BackupClientV1 getBackupClientV1(long targetGuid) {
        final IBackupClient client = getBackupClient(targetGuid);
        return client instanceof IBackupClientV1Provider ? ((IBackupClientV1Provider) client).getBackupClientV1() : null;
    }

    public List<BackupClientV1> getBackupClientsV1() {
        final List<BackupClientV1> clients = new ArrayList<>();
        for (IBackupClient client : backupClients.values()) {
            if (client instanceof IBackupClientV1Provider) {
                final BackupClientV1 v1 = ((IBackupClientV1Provider) client).getBackupClientV1();
                if (v1 != null) {
                    clients.add(v1);
                }
            }
        }
        return clients;
    }

    /** The client backing this computer up to {@code targetGuid}, or null. */
    public IBackupClient getBackupClient(long targetGuid) {
        return backupClients.get(new BackupId(getSelf().getGuid(), targetGuid));
    }

    public IBackupClient getBackupClient(long sourceGuid, long targetGuid) {
        return backupClients.get(new BackupId(sourceGuid, targetGuid));
    }

    public List<IBackupServer> getBackupServers() {
        return new ArrayList<>(backupServers.values());
    }

    public IBackupServer getBackupServer(BackupId backupId) {
        return backupServers.get(backupId);
    }

    /** The server holding the backup of {@code sourceGuid} on this computer, or null. */
    public IBackupServer getBackupServer(long sourceGuid) {
        return backupServers.get(new BackupId(sourceGuid, getSelf().getGuid()));
    }

    public IBackupServer getBackupServer(long sourceGuid, long targetGuid) {
        return backupServers.get(new BackupId(sourceGuid, targetGuid));
    }

    /** Binds the client of this source and target to the session of its destination. */
    public void connectClient(long sourceGuid, long targetGuid, ISession session) {
        final IBackupClient client = getBackupClient(sourceGuid, targetGuid);
        if (client == null) {
            log.warn("No backup client to connect. sourceGuid={}, targetGuid={}", sourceGuid, targetGuid);
            return;
        }
        client.connectToSession(session);
    }

    /** Binds the server of this source and target to the session of its source; false when there is none. */
    public boolean connectServer(long sourceGuid, long targetGuid, ISession session) {
        final IBackupServer server = getBackupServer(sourceGuid, targetGuid);
        if (server == null) {
            return false;
        }
        server.connectToSession(session);
        return true;
    }

    /** Authorizes the client backing up to {@code targetGuid} once the target accepted us; null if there is none. */
    public IBackupClient authorizeClient(long remoteGuid, long sourceGuid, long targetGuid) {
        final IBackupClient client = getBackupClient(sourceGuid, targetGuid);
        if (client == null) {
            log.warn("No backup client to authorize. remoteGuid={}, sourceGuid={}, targetGuid={}", remoteGuid, sourceGuid, targetGuid);
            return null;
        }
        client.authorize();
        return client;
    }

    public void authorizeServer(long sourceGuid, long targetGuid) {
        final IBackupServer server = getBackupServer(sourceGuid, targetGuid);
        if (server == null) {
            log.warn("No backup server to authorize. sourceGuid={}, targetGuid={}", sourceGuid, targetGuid);
        }
    }

    /** Drops every entity of the remote computer from the closed session. */
    public void disconnect(long remoteGuid, ISession session) {
        for (IBackupClient client : backupClients.values()) {
            if (client.getRemoteId() == remoteGuid) {
                client.disconnectFromSession(session, IBackupEntity.DisconnectReason.CLOSED);
            }
        }
        for (IBackupServer server : backupServers.values()) {
            if (server.getRemoteId() == remoteGuid) {
                server.disconnectFromSession(session, IBackupEntity.DisconnectReason.CLOSED);
            }
        }
    }

    public void setRequestedBackupTarget(IBackupClient target, Long backupSetId) {
        requestedBackupTargets.put(backupSetId, target.getTargetId());
    }

    public void clearRequestedBackupTarget(IBackupClient target, Long backupSetId) {
        requestedBackupTargets.remove(backupSetId, target.getTargetId());
    }

    // ---- scan stats (IScanProxy)

    public Optional<IScanStats> getScanStats(Long backupSetId) {
        return Optional.ofNullable(getActiveScanStats(BackupSetId.of(backupSetId)));
    }

    // ---- events

    public IListener addBackupListener(IBackupListener backupListener) {
        final IListener wrapped = new Listener(backupListener);
        backupListeners.add(wrapped);
        return wrapped;
    }

    public void removeBackupListener(IListener backupListener) {
        backupListeners.remove(backupListener);
    }

    public void sendEvent(IBackupEvent event) {
        eventExecutor.execute(() -> deliver(event));
    }

    public void sendEventSynchronously(IBackupEvent event) {
        deliver(event);
    }

    private void deliver(IBackupEvent event) {
        try {
            final IListener handler = eventHandler != null ? eventHandler : listener;
            handler.handleEvent(event);
            for (IListener l : backupListeners) {
                l.handleEvent(event);
            }
        } catch (RuntimeException e) {
            log.warn("Problem delivering backup event {}", event, e);
        }
    }

    public void handleEvent(FileBackupDoneEvent event) {
    }

    public void handleEvent(FileRemoveDoneEvent event) {
    }

    public void handleEvent(FileRestoreDoneEvent event) {
    }

    public void handleEvent(FileRestoreFailedEvent event) {
    }

    public void handleEvent(ArchiveMaintenanceEvent event) {
    }

    public void handleEvent(CacheMaintenanceEvent event) {
    }

    /** A target became ready: a waiting restore or backup may go. */
    public void handleEvent(BackupReadyEvent event) {
        wakeupSelector(WakeupCode.BackupReady);
    }

    public void handleEvent(BackupNotReadyEvent event) {
    }

    public void handleEvent(UsingForBackupEvent event) {
        backupSetsManager.updateBackupSets();
    }

    public void handleEvent(BackupStartedEvent event) {
    }

    public void handleEvent(BackupStoppedEvent event) {
    }

    public void handleEvent(RestoreStartedEvent event) {
    }

    public void handleEvent(RestoreStoppedEvent event) {
    }

    public void handleEvent(ManifestValidationDoneEvent event) {
    }

    public void handleEvent(OutOfSpaceEvent event) {
    }

    /** A client's files need scanning again, after the event's delay. */
    public void handleEvent(RescanEvent event) {
        CompletableFuture.delayedExecutor(Math.max(0L, event.getDelayMs()), TimeUnit.MILLISECONDS)
                .execute(() -> backupSetsManager.rescan(false, true));
    }

    /** A backup set's paths changed: scan it again. */
    public void handleEvent(BackupSetPathsChangedEvent event) {
        backupSetsManager.rescan(true, true, event.getBackupSetId());
    }

    public void handleEvent(BackupConfig.Events.BackupSetsModifiedEvent event) {
        backupSetsManager.updateWatchPaths();
    }

    // ---- diagnostics

    public void log() {
        log.info("{}", this);
        for (IBackupClient client : backupClients.values()) {
            log.info("  client {}", client);
        }
        for (IBackupServer server : backupServers.values()) {
            log.info("  server {}", server);
        }
    }

    @Override
    public String toString() {
        return "setUp=" + setUp + ", started=" + started + ", backupEnabled=" + backupEnabled + ", notReadyCode="
                + backupNotReadyCode + ", userActive=" + userActive + ", writeRateLimit=" + globalWriteRateLimit
                + ", clients=" + backupClients.size() + ", servers=" + backupServers.size() + ", requested="
                + requestedBackupTargets;
    }
}
