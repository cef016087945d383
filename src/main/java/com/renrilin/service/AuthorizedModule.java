/*
 * Guice module that wires the authorized layer of the client around an existing CPService.
 * configure runs the parent configuration, pulls in MigrationModule, then registers agents and
 * services through addAgent and addService and binds interfaces to implementations, adding some
 * registrations only when a static platform check passes. The provider methods hand out objects
 * the CPService already owns, such as its backup manager, peer layer and settings manager, so
 * injected classes share those instances instead of getting new ones. It also builds the single
 * event bus named v3Engine, backed by a bounded daemon thread pool whose sizes come from
 * V3PushEngine settings.
 */
package com.renrilin.service;

import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.localarchive.LocalArchiveDestinationService;
import com.ixlatra.service.backup.localarchive.LocalArchiveDestinationServiceImpl;
import com.ixlatra.service.command.CliAgent;
import com.ixlatra.service.migration.IMigrationRestoreService;
import com.ixlatra.service.migration.IMigrationService;
import com.ixlatra.service.migration.MigrationModule;
import com.ixlatra.service.migration.MigrationRestoreService;
import com.ixlatra.service.migration.MigrationService;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.peer.BackupTargetReconnectOnNetworkInterfaceChangesService;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.exclusions.SourceCodeExclusionService;
import com.renrilin.backup.exclusions.SourceCodeExclusionServiceImpl;
import com.renrilin.detect.fulldiskaccess.FullDiskAccessDetectionService;
import com.renrilin.diagnostic.AgentDiagnosticService;
import com.renrilin.diagnostic.IAgentDiagnosticService;
import com.renrilin.engine.diag.asynctask.AsyncTaskTrackingService;
import com.renrilin.engine.diag.asynctask.IAsyncTaskTrackingService;
import com.renrilin.engine.v3.IBackupLayerAdapter;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.LocalIdentity;
import com.renrilin.engine.v3.PlanNetworkEventProxyService;
import com.renrilin.engine.v3.V3BackupAdapter;
import com.renrilin.engine.v3.V3PlanNetworkService;
import com.renrilin.engine.v3.V3PushEngine;
import com.renrilin.engine.v3.dataextraction.DataExtractionService;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.backup.validation.BackupSessionPostValidationService;
import com.renrilin.engine.v3.datasession.backup.validation.BackupSessionPreValidationService;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.engine.v3.fileactivity.IFileActivityService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.engine.v3.systemcheck.SystemCheckService;
import com.renrilin.engine.vss.VSSService;
import com.renrilin.licensedfeature.LicensedFeatureService;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.os.win.usersession.WindowsUserSession;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.service.app.SearchFileVersionsService;
import com.renrilin.service.auth.AccessTokenService;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupService;
import com.renrilin.service.backup.pause.delegate.IPauseBackupAllowedDelegate;
import com.renrilin.service.backup.pause.delegate.IPauseBackupDelegate;
import com.renrilin.service.backup.pause.delegate.IPauseBackupDelegateFactory;
import com.renrilin.service.backup.pause.delegate.PauseBackupAllowedDelegate;
import com.renrilin.service.backup.pause.delegate.PauseBackupDelegateV1;
import com.renrilin.service.backup.pause.delegate.V1V3PauseBackupDelegateFactory;
import com.renrilin.service.clientcustomization.CustomizationAuthorizedService;
import com.renrilin.service.cloaking.DeviceCloakingService;
import com.renrilin.service.io.FileSystemAgent;
import com.renrilin.service.maxheapmemory.MaxHeapMemoryService;
import com.renrilin.service.peer.AuthorityMessenger;
import com.renrilin.service.plan.IPlanNetworkManager;
import com.renrilin.service.restoretool.RestoreToolService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.storage.AuthorizedService;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.service.storage.IAuthorizedStorageService;
import com.renrilin.service.uiinfo.AuthorizedUIInfoService;
import com.renrilin.service.useractivity.UserActivityWatcherService;
import com.renrilin.service.usersession.WindowsUserSessionAuthorizedService;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.throttle.ThrottlerService;
import com.lorbetec.service.checkupgrade.CheckUpgradeService;
import com.lorbetec.service.checkupgrade.CheckUpgradeServiceImpl;
import com.lorbetec.service.rest.AuthorityRestRequesterProvider;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AuthorizedModule extends AbstractAuthorizedModule {

    /**
     * Set once in the constructor and read by configure and every provider method, so it must be
     * non-null before the injector is created; a Guice instance binding rejects null.
     */
    private final CPService app;

    public AuthorizedModule(CPService app) {
        this.app = app;
    }

    @Override
    protected void configure() {
        super.configure();
        install(new MigrationModule());
        addAgent(CliAgent.class);
        addAgent(FileSystemAgent.class);
        // Binds the exact CPService passed to the constructor, so every injection point receives
        // that one object rather than an instance Guice builds itself.
        bind(CPService.class).toInstance(app);
        addService(LicensedFeatureService.class);
        addService(CustomizationAuthorizedService.class);
        // The concrete cloaking class is chosen by a static call while the module is configured,
        // so whichever class it returns stays registered for the life of the injector.
        addService(DeviceCloakingService.getCloakingServiceClass());
        addService(VSSService.class);
        addService(ThrottlerService.class);
        // The second argument selects the implementation registered for
        // UserActivityWatcherService; getImpl is evaluated once, at configuration time.
        addService(UserActivityWatcherService.class, UserActivityWatcherService.getImpl());
        addService(PauseBackupService.class);
        addService(V3PushEngine.class);
        addService(ILocalStorageService.class, LocalStorageService.class);
        addService(IPlanNetworkService.class, V3PlanNetworkService.class);
        addService(DataExtractionService.class);
        addService(DataPipeService.class);
        addService(BackupSessionPreValidationService.class);
        addService(BackupSessionPostValidationService.class);
        addService(V3EngineSettingsService.class);
        addService(BackupSessionStateService.class);
        addService(BackupSessionControllerService.class);
        addService(PlanNetworkEventProxyService.class);
        addService(SystemCheckService.class);
        addService(IAsyncTaskTrackingService.class, AsyncTaskTrackingService.class);
        addService(SearchFileVersionsService.class);
        addService(IFileActivityService.class, FileActivityService.class);
        addService(IMigrationRestoreService.class, MigrationRestoreService.class);
        addService(IMigrationService.class, MigrationService.class);
        addService(AuthorizedUIInfoService.class);
        addService(MaxHeapMemoryService.class);

        // Windows user session support is registered only when WindowsUserSession.isEnv() reports
        // that environment; otherwise neither the service nor the WindowsUserSession binding is
        // added.
        if (WindowsUserSession.isEnv()) {
            addService(WindowsUserSessionAuthorizedService.class);
            // asEagerSingleton makes Guice create the one WindowsUserSession as soon as the
            // injector is built, so constructor failures show up at startup rather than on first
            // use.
            bind(WindowsUserSession.class).asEagerSingleton();
        }
        // Also eager: the V3BackupAdapter behind IBackupLayerAdapter is constructed while the
        // injector is built.
        bind(IBackupLayerAdapter.class).to(V3BackupAdapter.class).asEagerSingleton();
        // These linked bindings carry no scope of their own, so each request for the interface is
        // resolved through the concrete class's binding and follows whatever scope that class has.
        bind(IPauseBackupService.class).to(PauseBackupService.class);
        bind(IPauseBackupDelegateFactory.class).to(V1V3PauseBackupDelegateFactory.class);
        bind(IThrottlerService.class).to(ThrottlerService.class);

        // bind to the actual plan network manager
        bind(IPlanNetworkManager.class).toInstance(app.getPlanNetworkManager());

        addService(IAuthorizedStorageService.class, AuthorizedStorageService.class);
        addService(AuthorizedService.class);
        addService(AccessTokenService.class);
        addService(BackupTargetReconnectOnNetworkInterfaceChangesService.class);

        addService(RestoreToolService.class);

        // Full disk access detection is registered only on operating systems for which
        // isSupportedOs returns true.
        if (FullDiskAccessDetectionService.isSupportedOs()) {
            addService(FullDiskAccessDetectionService.class);
        }

        bind(IPauseBackupAllowedDelegate.class).to(PauseBackupAllowedDelegate.class);
        bind(IPauseBackupDelegate.class).to(PauseBackupDelegateV1.class);
        addService(IAgentDiagnosticService.class, AgentDiagnosticService.class);
        addService(SourceCodeExclusionServiceImpl.class);
        // The implementation is registered as a service and its interface is bound to it as an
        // eager singleton, so it is instantiated during injector creation; the local archive
        // destination below follows the same pattern.
        bind(SourceCodeExclusionService.class).to(SourceCodeExclusionServiceImpl.class).asEagerSingleton();

        // An untargetted binding: it declares AuthorityRestRequesterProvider to the injector, so
        // problems constructing it are reported when the injector is created instead of on first
        // injection.
        bind(AuthorityRestRequesterProvider.class);
        addService(CheckUpgradeService.class, CheckUpgradeServiceImpl.class);

        addService(LocalArchiveDestinationServiceImpl.class);
        bind(LocalArchiveDestinationService.class).to(LocalArchiveDestinationServiceImpl.class).asEagerSingleton();
    }

    /**
     * Unscoped provider methods run on every injection, so each request calls the CPService getter
     * again and returns whatever object the app holds at that moment; the methods below behave the
     * same way.
     */
    @com.google.inject.Provides
    BackupManager getBackupManager() {
        return app.getBackup();
    }

    @com.google.inject.Provides
    com.renrilin.messaging.peer.IPeerLayer getPeerLayer() {
        return app.getPeer().getPeerLayer();
    }

    @com.google.inject.Provides
    PeerNetwork getPeerNetwork() {
        return app.getModel().getPeerNetwork();
    }

    /**
     * CPService itself serves as the plan archive spec provider; no separate object is created.
     */
    @com.google.inject.Provides
    IPlanArchiveSpecProvider getPlanArchiveSpecProvider() {
        return app;
    }


    @com.google.inject.Provides
    ISettingsManager getSettingsManager() {
        return app.getSettingsManager();
    }


    /**
     * Builds a fresh LocalIdentity on each injection from the social network model of the
     * IServiceModel that Guice injects, so consumers do not share one identity object.
     */
    @com.google.inject.Provides
    public LocalIdentity getLocalIdentity(IServiceModel serviceModel) {
        return new LocalIdentity(serviceModel.getSocialNetworkModel());
    }

    /**
     * Singleton so the whole injector shares one bus and one thread pool; without it every
     * injection point would start its own set of prestarted threads.
     */
    @Singleton
    @com.google.inject.Provides
    @Named("v3Engine")
    public EventBus getV3EngineEventBus() {
        // Pool sizing, keep-alive and queue length all come from V3PushEngine.V3EngineEventBus
        // settings; the ThreadPoolExecutor constructor throws IllegalArgumentException if the core
        // count is negative, the maximum is not positive or is below the core count, or the
        // keep-alive is negative.
        int initThreadCount = V3PushEngine.V3EngineEventBus.INIT_THREAD_COUNT.getValue();
        int maxPoolSize = V3PushEngine.V3EngineEventBus.MAX_THREAD_COUNT.getValue();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // The keep-alive setting is read in seconds and handed to the pool with the same unit, so
        // the two stay consistent.
        long keepAliveTime = V3PushEngine.V3EngineEventBus.KEEP_ALIVE_SECONDS.getValue(timeUnit);
        int queueSize = V3PushEngine.V3EngineEventBus.QUEUE_SIZE.getValue();
        // Bounded queue: tasks wait here once all core threads are busy, and only when it is full
        // does the pool grow beyond the core size; LinkedBlockingQueue requires a capacity above
        // zero.
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(queueSize);

        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
        // Threads are named v3eng-EventBus 0, v3eng-EventBus 1 and so on, since the builder fills
        // the placeholder with a counter starting at zero; daemon threads do not keep the JVM
        // running at exit.
        threadFactoryBuilder.setNameFormat("v3eng-EventBus %1$d");
        threadFactoryBuilder.setDaemon(true);

        // AbortPolicy makes execute throw RejectedExecutionException once the queue and the
        // maximum thread count are both used up. For example, with 2 core threads, a maximum of 4
        // and a queue of 10, tasks 1 and 2 occupy the core threads, tasks 3 to 12 wait in the
        // queue, tasks 13 and 14 start two extra threads, and task 15 is rejected while all of
        // those are still pending.
        RejectedExecutionHandler handler = new ThreadPoolExecutor.AbortPolicy();
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(initThreadCount,
                                                                       maxPoolSize,
                                                                       keepAliveTime,
                                                                       timeUnit,
                                                                       workQueue,
                                                                       threadFactoryBuilder.build(),
                                                                       handler);
        // spin up all the core threads now!
        threadPoolExecutor.prestartAllCoreThreads();

        return new AgentSafeAsyncEventBus(threadPoolExecutor);
    }

    @com.google.inject.Provides
    private AuthorityMessenger getAuthorityMessenger() {
        return app.getAuthorityMessenger();
    }
}
