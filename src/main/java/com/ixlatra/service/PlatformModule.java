/*
 * Configures the service's dependency injection. It installs the crypto configurator's module and
 * the patch module, registers services and startup jobs through the base module, and binds
 * singletons and fixed instances. It builds one event bus on a bounded thread pool and subscribes
 * the service app to it. The same app object is also bound as the service lifecycle and given to
 * the config updater, the app log writer and the messaging settings. The data protector is picked
 * per operating system by a provider method that runs once.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersionService;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.ServiceModelService;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.upgrade.AfterUpgradeStartupJob;
import com.ixlatra.service.upgrade.PatchModule;
import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.crypto.IProtectData;
import com.renrilin.deviceinformation.OsInformation;
import com.renrilin.deviceinformation.OsInformationProvider;
import com.renrilin.deviceinformation.properties.JvmProperty;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.jna.win32.ProtectData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ClientMessagingSettingProvider;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.os.INativeLogger;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.RestRequesterBuilderFactory;
import com.renrilin.service.AbstractPlatformModule;
import com.renrilin.service.AgentSafeAsyncEventBus;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.app.LocaleStartupJob;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.app.SystemPropertiesSetStartupJob;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.config.ServiceConfigUpgradeTool;
import com.renrilin.service.crypto.CryptoConfigurator;
import com.renrilin.service.crypto.CryptoConfiguratorImpl;
import com.renrilin.service.deployment.DeploymentPropertiesFile;
import com.renrilin.service.maxheapmemory.MaxHeapMemoryStartupJob;
import com.renrilin.service.model.PopulateHashStrategyCacheStartupJob;
import com.renrilin.service.nativelogger.NativeLoggerService;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.renrilin.service.peer.AddAuthorityToConfigStartupJob;
import com.renrilin.service.rest.PlainRestRequesterFactory;
import com.renrilin.service.rest.RestRequestService;
import com.renrilin.service.storage.AuthorizedStorageValidator;
import com.renrilin.service.storage.IEndpointIdentifierProvider;
import com.renrilin.service.storage.LevelDbKeyProvider;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.LinuxEndpointIdentifierProvider;
import com.renrilin.service.storage.MacEndpointIdentifierProvider;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.service.transportkeys.TransportKeyRepository;
import com.renrilin.service.upgrade.SetupUpgradeForDevStartupJob;
import com.renrilin.service.upgrade.UpgradeCleanupStartupJob;
import com.renrilin.service.upgrade.UpgradeRebrandingCleanupStartupJob;
import com.renrilin.service.upgrade.UpgradeTransportKeysIntoUniversalStorage;
import com.renrilin.service.version.VersionArgForDevStartupJob;
import com.renrilin.time.ISleepService;
import com.renrilin.time.impl.SleepService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.TimerService;
import com.lorbetec.net.proxy.pac.ProxyAutoConfigEvaluatorImpl;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.model.KeyStorage;
import com.lorbetec.service.model.KeyStorageImpl;
import com.lorbetec.service.tamperdetection.TamperDetectionService;
import com.lorbetec.service.tamperdetection.TamperDetectionServiceImpl;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

class PlatformModule extends AbstractPlatformModule {

    private static final Logger log = LoggerFactory.getLogger(PlatformModule.class);

    private final CPService app;
    private final String[] applicationArguments;
    private final CryptoConfiguratorImpl cryptoConfigurator;

    PlatformModule(CPService app, String[] applicationArguments, CryptoConfiguratorImpl cryptoConfigurator) {
        this.app = app;
        // Fails fast with a NullPointerException when the arguments or the configurator are null,
        // so the bindings below never receive them as null.
        this.applicationArguments = Objects.requireNonNull(applicationArguments);
        this.cryptoConfigurator = Objects.requireNonNull(cryptoConfigurator);
    }

    @Override
    protected void configure() {
        // Keeps whatever the base module configures, and runs it before this module's own bindings
        // and registrations.
        super.configure();

        // The configurator supplies a module and is also bound as the CryptoConfigurator instance,
        // so code that injects it gets the same object that supplied those bindings.
        install(cryptoConfigurator.getModule());
        install(new PatchModule());
        bind(CryptoConfigurator.class).toInstance(cryptoConfigurator);

        // The one-argument form registers the class itself, and the two-argument form registers an
        // implementation under its interface.
        addService(UniversalStorageService.class);
        addService(IServiceConfig.class, ServiceConfigService.class);
        addService(IServiceModel.class, ServiceModelService.class);
        addService(RestRequestService.class);
        addService(TamperDetectionService.class, TamperDetectionServiceImpl.class);

        addStartupJob(AfterUpgradeStartupJob.class);
        addStartupJob(ServiceConfigUpgradeTool.class);
        addStartupJob(AddAuthorityToConfigStartupJob.class);
        addStartupJob(LocaleStartupJob.class);
        addStartupJob(PopulateHashStrategyCacheStartupJob.class);
        addStartupJob(VersionArgForDevStartupJob.class);
        addStartupJob(SetupUpgradeForDevStartupJob.class);
        addStartupJob(SystemPropertiesSetStartupJob.class);
        addStartupJob(MaxHeapMemoryStartupJob.class);
        addStartupJob(UpgradeCleanupStartupJob.class);
        addStartupJob(UpgradeRebrandingCleanupStartupJob.class);
        addStartupJob(UpgradeTransportKeysIntoUniversalStorage.class);

        // Eager singletons are built when the injector is created rather than on first use, so a
        // failing constructor stops startup at once.
        bind(AgentPaths.class).asEagerSingleton();
        bind(IdentityInfo.class).asEagerSingleton();
        bind(TransportKeyRepository.class).asEagerSingleton();
        // Wraps the command-line arguments given to the constructor so other components can inject
        // them.
        bind(ServiceArguments.class).toInstance(new ServiceArguments(this.applicationArguments));
        bind(OsInformationProvider.class).toInstance(new OsInformationProvider(new JvmProperty()));
        bind(CPVersionService.class).asEagerSingleton();
        bind(ISleepService.class).to(SleepService.class);

        bind(OfflinePasswordHashRepository.class).asEagerSingleton();

        bind(ProxyAutoConfigEvaluator.class).to(ProxyAutoConfigEvaluatorImpl.class).asEagerSingleton();

        // Uses a second provider object, separate from the instance bound just above, and without
        // a scope, so it is asked for an OsInformation on every injection.
        bind(OsInformation.class).toProvider(new OsInformationProvider(new JvmProperty()));
        bind(OsInfoUtil.class).asEagerSingleton();

        bind(KeyStorage.class).to(KeyStorageImpl.class).asEagerSingleton();

        // The bus is created once while the module is configured, so every component that injects
        // EventBus shares this one bus and its thread pool.
        bind(EventBus.class).toInstance(createEventBus());

        // The updater gets its own single-thread scheduler whose threads are daemons named
        // "ConfigUpdater-0" and so on, so they do not keep the JVM alive at shutdown.
        bind(ConfigUpdater.class).toInstance(new ConfigUpdater(app,
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setNameFormat("ConfigUpdater-%d")
                        .setDaemon(true)
                        .build())));
        // enable the native logger only when one is available for this platform
        NativeLoggerService.getNativeLoggerClass().ifPresent(this::configureNativeLogger);
        bind(IServiceLifecycle.class).toInstance(app);
        bind(AppLogWriter.class).toInstance(new CPServiceAppLogWriter(app));
        bind(JavaOptionUpdater.class).asEagerSingleton();
        // Explicit binding with no scope, so each injection builds a new validator.
        bind(AuthorizedStorageValidator.class);
        bind(ClientPeerLayerFactory.class).asEagerSingleton();
        bind(IMessagingSettingProvider.class).toInstance(new ClientMessagingSettingProvider(app));
        bind(DeploymentPropertiesFile.class).asEagerSingleton();
        bind(TimerService.class).asEagerSingleton();

        // Unannotated injection points get RestRequestService, which is also registered as a
        // service above, while points marked @PlainRestRequesterFactory get the plain
        // RestRequesterBuilderFactory.
        bind(IRestRequesterBuilderFactory.class).to(RestRequestService.class);
        bind(IRestRequesterBuilderFactory.class).annotatedWith(PlainRestRequesterFactory.class).to(RestRequesterBuilderFactory.class);

    }

    /**
     * Runs only when NativeLoggerService reports a logger class for this platform. It binds the
     * interface to that class as an eager singleton and registers the service that uses it.
     */
    private void configureNativeLogger(Class<? extends INativeLogger> nativeLoggerClass) {
        Objects.requireNonNull(nativeLoggerClass);
        bind(INativeLogger.class).to(nativeLoggerClass).asEagerSingleton();
        addService(NativeLoggerService.class);
    }

    @Singleton
    @Provides
    private IProtectData getIProtectData() {
        if (SystemProperties.getOs() == Os.Windows) {
            return new ProtectData();
        }
        // Stays null for any OS other than macOS and Linux, which routes that OS to the legacy
        // fallback below.
        IEndpointIdentifierProvider endpointIdProvider = null;
        if (SystemProperties.getOs() == Os.Macintosh) {
            endpointIdProvider = new MacEndpointIdentifierProvider();
        } else if (SystemProperties.getOs() == Os.Linux) {
            endpointIdProvider = new LinuxEndpointIdentifierProvider();
        }

        if (endpointIdProvider != null) {
            LevelDbKeyProvider keyProvider = new LevelDbKeyProvider(new KeyGeneratorV2(), endpointIdProvider);
            return new LevelDbObfuscator(keyProvider.getKey());
        }
        log.warn("Unable to determine data protector for {}", SystemProperties.getOs());
        // fall-back to legacy key provider for unknown platforms
        return new LevelDbObfuscator(LevelDbKeyProvider.createLegacyKey());
    }

    /**
     * Centralized {@link EventBus} for all publishing and subscribing activity.
     *
     * @see AgentSafeAsyncEventBus
     */
    private EventBus createEventBus() {

        // Standard ThreadPoolExecutor rules apply to these settings. For example, with core 2, max
        // 4 and queue 100, the first 2 concurrent tasks run on the prestarted threads and the next
        // 100 wait in the queue. Only then are up to 2 extra threads made, and a further task is
        // rejected. A queue size of zero or less makes the LinkedBlockingQueue constructor throw
        // IllegalArgumentException.
        final int core = CpsProperty.EventBus.INIT_THREAD_COUNT.getValue();
        final int max = CpsProperty.EventBus.MAX_THREAD_COUNT.getValue();
        final TimeUnit keepAliveUnits = TimeUnit.SECONDS;
        // The keep-alive is read in seconds so that it matches the unit handed to the executor.
        // Threads above the core count end after idling that long.
        final long keepAlive = CpsProperty.EventBus.KEEP_ALIVE_SECONDS.getValue(keepAliveUnits);
        final int queueSize = CpsProperty.EventBus.QUEUE_SIZE.getValue();
        final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(queueSize);

        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        // Threads are named "EventBus 0", "EventBus 1" and so on, and are daemons so they never
        // block JVM exit.
        builder.setNameFormat("EventBus %1$d");
        builder.setDaemon(true);
        ThreadFactory factory = builder.build();

        // The AbortPolicy rejects any additional work once the queue is full.
        RejectedExecutionHandler handler = new ThreadPoolExecutor.AbortPolicy();

        // Any RejectedExecutionException from the abort handler reaches whoever hands the task to
        // this executor.
        ThreadPoolExecutor executor =
                new ThreadPoolExecutor(core, max, keepAlive, keepAliveUnits, queue, factory, handler);

        // start all core threads up front
        executor.prestartAllCoreThreads();

        // register the service app as a subscriber
        EventBus bus = new AgentSafeAsyncEventBus(executor);
        // The app's subscriber methods then receive events posted to this bus, on the pool's
        // threads.
        bus.register(this.app);
        return bus;
    }
}
