/*
 * Keeps one BackupDataPipe per destination whose storage peer is ready and connected; each pipe is
 * built from a send handler and a file processor bound to that peer. refreshDataPipes reconciles
 * the map with planNetworkService.getReadyStorage(). It runs at startup and on every plan-network,
 * backup ready, backup not-ready and peer-disconnect event, creating missing pipes and tearing
 * down unlisted ones. Every access to the map happens while holding the service's monitor.
 * Shutdown unregisters from both buses and then tears down every pipe. Archive size updates go to
 * the live pipe, or to local storage when there is none.
 */
package com.renrilin.engine.v3.datapipe;

import com.ixlatra.service.ServiceTimeoutConfig;
import com.ixlatra.service.event.IServiceEvent;
import com.ixlatra.service.event.PeerDisconnectedEvent;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.LocalIdentity;
import com.renrilin.engine.v3.dataextraction.DataExtractionService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.engine.v3.event.internal.BackupV3ArchiveSizeUpdateEvent;
import com.renrilin.engine.v3.event.internal.BackupV3NotReadyEvent;
import com.renrilin.engine.v3.event.internal.BackupV3ReadyEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.fileprocessing.FileProcessor;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.engine.v3.send.SendTaskHandler;
import com.renrilin.engine.v3.send.SendTaskMessageSender;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.service.AbstractIdleServiceWithDependentServices;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class DataPipeService extends AbstractIdleServiceWithDependentServices implements IAuthorizedService,
        IEngineDiagResponder {

    private static final Logger log = LoggerFactory.getLogger(DataPipeService.class, "V3E::");

    private final LocalStorageService localStorageService;
    private final DataExtractionService dataExtractionService;
    private final BackupSessionStateService backupSessionService;
    private final IPlanArchiveSpecProvider planArchiveSpecProvider;
    private final LocalIdentity localIdentity;

    private final IPlanNetworkService planNetworkService;
    private final IPeerLayer peerLayer;

    private final AgentEventBus<IServiceEvent> systemEventBus;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;

    /**
     * dataPipes is a plain HashMap, so every read or write must happen inside a synchronized
     * method or block on this service.
     */
    @GuardedBy("this")
    private final Map<DestinationGuid, BackupDataPipe> dataPipes;

    @Inject
    DataPipeService(LocalStorageService localStorageService, DataExtractionService dataExtractionService,
            BackupSessionStateService backupSessionStateService, LocalIdentity localIdentity,
            IPlanNetworkService planNetworkManager, IPeerLayer peerLayer,
            IPlanArchiveSpecProvider planArchiveSpecProvider, EventBus systemEventBus,
            final @Named("v3Engine") EventBus engineEventBus) {
        super();

        log.debug("Constructed");

        this.localStorageService = localStorageService;
        this.dataExtractionService = dataExtractionService;
        this.backupSessionService = backupSessionStateService;
        this.localIdentity = localIdentity;
        this.planArchiveSpecProvider = planArchiveSpecProvider;
        this.planNetworkService = planNetworkManager;
        this.peerLayer = peerLayer;

        this.systemEventBus = new AgentEventBus<>(systemEventBus);
        this.engineEventBus = new AgentEventBus<>(engineEventBus);

        this.dataPipes = new HashMap<>();
    }

    /**
     * Each awaitRunning call gets the full timeout, so the worst-case wait is four times
     * authorizedWaitMs, and a service that does not reach running aborts startup. Registration on
     * the buses comes after these waits, so no event handler can refresh pipes before these
     * services are running.
     */
    @Override
    public void startUp() throws TimeoutException {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();

        final long authorizedWaitMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
        log.debug("Waiting {}ms for authorized services", authorizedWaitMs);

        planNetworkService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        backupSessionService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        localStorageService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        dataExtractionService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);

        localStorageService.addDependentService(this);

        systemEventBus.register(this);
        engineEventBus.register(this);

        // refreshDataPipes is "synchronized"
        refreshDataPipes();

        log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
    }

    @Override
    public void shutDown() {
        log.debug("SHUTDOWN:: STOPPING");
        super.shutDown();
        Stopwatch sw = Stopwatch.createStarted();

        systemEventBus.unregister(this);
        engineEventBus.unregister(this);

        // let's minimize the amount of time dataPipes is locked and instead call tearDown on copied Ps
        List<BackupDataPipe> copy;
        synchronized (this) {
            copy = new ArrayList<>(dataPipes.values());
            dataPipes.clear();
        }
        for (BackupDataPipe dp : copy) {
            dp.tearDown();
        }

        log.info("SHUTDOWN:: STOPPED {} in {}", getClass().getSimpleName(), sw);
    }

    /**
     * Resolves through the session's destination guid. The nested synchronized call reuses the
     * monitor this thread already holds.
     */
    public synchronized Optional<BackupDataPipe> getDataPipe(DataSessionId dataSessionId) {
        return getDataPipe(dataSessionId.getDestinationGuid());
    }

    public synchronized Optional<BackupDataPipe> getDataPipe(DestinationGuid destinationGuid) {
        BackupDataPipe dataPipe = dataPipes.get(destinationGuid);
        return Optional.ofNullable(dataPipe);
    }

    @VisibleForTesting
    synchronized void ensureDataPipe(DestinationGuid destGuid, RemotePeer remotePeer) {
        if (!remotePeer.isConnected()) {
            // if it ended up disconnecting before we created the BackupDataPipe, remove it
            log.debug("RemotePeer is not connected, removing. {}", remotePeer);
            removeDataPipe(destGuid);
            return;
        }

        if (dataPipes.containsKey(destGuid)) {
            // already exists
            log.debug("DataPipe already exists for destGuid={}", destGuid);
            return;
        }

        log.info("Creating data pipe for {}", remotePeer.getGuid());

        final SendTaskMessageSender sendTaskMessageSender = new SendTaskMessageSender(remotePeer);
        SendTaskHandler sendTaskHandler = new SendTaskHandler(this, sendTaskMessageSender, engineEventBus);
        // The send handler is wired to the engine event bus before the file processor and the pipe
        // that depend on it are created.
        sendTaskHandler.initEventBus();

        FileProcessor fileProcessor = new FileProcessor(localStorageService, dataExtractionService,
                backupSessionService, sendTaskHandler, localIdentity);

        BackupDataPipe dataPipe = initDataPipe(destGuid, fileProcessor, sendTaskHandler);
        dataPipes.put(destGuid, dataPipe);
    }

    /**
     * The only place a pipe is constructed; ensureDataPipe calls it while holding the service
     * lock.
     */
    BackupDataPipe initDataPipe(DestinationGuid destinationGuid, FileProcessor fileProcessor,
            SendTaskHandler sendTaskHandler) {
        return new BackupDataPipe(destinationGuid, localStorageService, planArchiveSpecProvider, fileProcessor,
                sendTaskHandler);
    }

    /**
     * When no pipe exists for the destination, the size is stored through local storage keyed by
     * the destination guid. A BackupV3ArchiveSizeUpdateEvent is posted in both cases.
     */
    public synchronized void updateArchiveSize(BackupSessionId backupSessionId, long archiveSize) {
        Optional<BackupDataPipe> dataPipe = getDataPipe(backupSessionId);
        if (dataPipe.isPresent()) {
            dataPipe.get().setRemoteArchiveSize(archiveSize);
        } else {
            localStorageService.destinationDataPutRemoteArchiveSize(backupSessionId.getDestinationGuid(), archiveSize);
        }

        BackupV3ArchiveSizeUpdateEvent event = new BackupV3ArchiveSizeUpdateEvent(backupSessionId, archiveSize);
        engineEventBus.yoloPost(event);
    }

    /**
     * When the destination has no pipe this only logs. Unlike shutDown, tearDown here runs while
     * the service lock is held.
     */
    private synchronized void removeDataPipe(DestinationGuid destGuid) {
        log.info("Removing data pipe for {}", destGuid);
        BackupDataPipe dataPipe = dataPipes.remove(destGuid);
        if (dataPipe != null) {
            dataPipe.tearDown();
        }
    }

    /**
     * Removing first forces the refresh to build a fresh pipe, as long as the destination is still
     * ready and its peer is connected.
     */
    public synchronized void resetDataPipe(DestinationGuid destGuid) {
        log.info("Resetting data pipe for {}", destGuid);
        removeDataPipe(destGuid);
        refreshDataPipes();
    }

    /**
     * Each handler ignores the event's content and does a full reconcile. Any exception is caught
     * and logged so it does not propagate back to the event bus.
     */
    @Subscribe
    public void onPlanNetworksUpdated(PlanNetworkUpdatedEvent event) {
        try {
            refreshDataPipes();
        } catch (Exception e) {
            log.warn("Failed to handle plan network updated event={}", event, e);
        }
    }

    @Subscribe
    public void onBackupReadyEvent(BackupV3ReadyEvent event) {
        try {
            refreshDataPipes();
        } catch (Exception e) {
            log.warn("Failed to handle backup ready event={}", event, e);
        }
    }

    @Subscribe
    public void onBackupNotReadyEvent(BackupV3NotReadyEvent event) {
        try {
            refreshDataPipes();
        } catch (Exception e) {
            log.warn("Failed to handle backup not ready event={}", event, e);
        }
    }

    @Subscribe
    public void onPeerDisconnected(PeerDisconnectedEvent event) {
        try {
            refreshDataPipes();
        } catch (Exception e) {
            log.warn("Failed to handle peer disconnected event={}", event, e);
        }
    }

    /**
     * Example: with pipes {A} and ready storage listing A and C, both peers connected, unusedPipes
     * ends as {} and C is created, so the log reads added 1, removed 0. A ready destination whose
     * RemotePeer cannot be found stays in unusedPipes, so any pipe it has is removed.
     */
    private synchronized void refreshDataPipes() {
        Set<DestinationGuid> unusedPipes = new HashSet<>(dataPipes.keySet());
        int initialPipes = unusedPipes.size();

        for (PeerConnectInfo peer : planNetworkService.getReadyStorage()) {
            DestinationGuid destGuid = peer.getDestinationGuid();
            RemotePeer remotePeer = peerLayer.getPeerGroup().getPeer(peer.getGuid());
            if (remotePeer == null) {
                log.warn("Could not find RemotePeer for peerGuid={}", peer.getGuid());
                continue;
            }

            unusedPipes.remove(destGuid);
            ensureDataPipe(destGuid, remotePeer);
        }

        for (DestinationGuid destGuid : unusedPipes) {
            log.trace("Removing datapipe for {}", destGuid);
            removeDataPipe(destGuid);
        }

        // Counts net growth only, clamped so it is never negative.
        int added = Math.max(0, dataPipes.size() - initialPipes);
        log.debug("Refreshed data {} pipes, added {}, removed {}", initialPipes, added, unusedPipes.size());
    }

    @Override
    public synchronized JsonElement getDiagnostics() {
        JsonObject diagObj = new JsonObject();
        JsonObject backupPipes = new JsonObject();

        for (Map.Entry<DestinationGuid, BackupDataPipe> entry : dataPipes.entrySet()) {
            JsonObject backupPipeItems = new JsonObject();
            backupPipeItems.addProperty("Destination", entry.getKey().asPrimitive());
            backupPipeItems.add("BackupDataPipe", JsonUtil.toJson(entry.getValue()));
            backupPipes.add(entry.getKey().toString(), backupPipeItems);
        }

        diagObj.add("BackupDataPipes", backupPipes);

        return diagObj;
    }
}
