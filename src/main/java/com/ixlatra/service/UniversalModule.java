/*
 * A Guice module that wires the service. configure() registers services through addService, binds
 * command classes and interface implementations, and exposes objects owned by the CPService app as
 * fixed instances. Provider methods build one CLI executor from three command classes, hand out
 * the file transfer singleton, and supply a separately named background-IO executor from app.
 */
package com.ixlatra.service;

import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.service.backup.BackupSchedule;
import com.ixlatra.service.command.AgentCommand;
import com.ixlatra.service.command.CliExecutor;
import com.ixlatra.service.command.DumpCommand;
import com.ixlatra.service.command.GetLogsCommand;
import com.ixlatra.service.command.HelpCommand;
import com.ixlatra.service.command.VersionCommand;
import com.ixlatra.service.peer.AuthorizerService;
import com.ixlatra.service.peer.AuthorizerServiceImpl;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.UIService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.engine.diag.EngineCommand;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.os.CPNative;
import com.renrilin.os.ICPNative;
import com.renrilin.os.win.IWindowsFileMetadata;
import com.renrilin.os.win.WindowsFileMetadata;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.LegacyMessageReceiptExecutor;
import com.renrilin.service.MessageReceiptExecutor;
import com.renrilin.service.ServiceProxy;
import com.renrilin.service.auth.AuthorityReconnectService;
import com.renrilin.service.auth.AuthorityReconnectServiceImpl;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.clientcustomization.CustomizationUniversalService;
import com.renrilin.service.coredump.CoreDumpService;
import com.renrilin.service.deployment.DeploymentService;
import com.renrilin.service.peer.IDefaultMessenger;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.proxy.ProxyAutoConfigService;
import com.renrilin.service.proxy.ProxyAutoConfigServiceImpl;
import com.renrilin.service.proxy.ProxyModule;
import com.renrilin.service.restart.PeriodicRestartService;
import com.renrilin.service.settings.ISettingsProvider;
import com.renrilin.service.systemtray.SystemTrayOnStartupService;
import com.renrilin.service.ui.http.KeystoreService;
import com.renrilin.service.uiinfo.UIInfoService;
import com.renrilin.time.ITimeService;
import com.renrilin.time.impl.TimeService;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.name.Named;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

public class UniversalModule extends AbstractUniversalModule {
    public static final String BACKGROUND_IO_SCHEDULED_EXECUTOR = "backgroundIoScheduledExecutor";
    private final CPService app;

    /**
     * app is read throughout configure() and the provider methods, so it must be able to hand out
     * its UI, executors, authorizer and messengers when the injector is built.
     */
    UniversalModule(IClientRuntimeService runtime, CPService app) {
        super(runtime);
        this.app = app;
    }

    @Override
    protected void configure() {
        // Base bindings from AbstractUniversalModule are set up before the ones added here.
        super.configure();
        bind(DumpCommand.class);
        bind(GetLogsCommand.class);
        bind(HelpCommand.class);
        bind(VersionCommand.class);

        addService(AuthorityReconnectService.class, AuthorityReconnectServiceImpl.class);
        addService(PeerService.class);
        addService(BackupService.class);
        addService(DeploymentService.class);
        addService(CustomizationUniversalService.class);
        addService(UIService.class);
        addService(KeystoreService.class);
        addService(UIInfoService.class);
        addService(CoreDumpService.class);
        addService(SystemTrayOnStartupService.getSystemTrayOnStartupServiceClass());
        addService(PeriodicRestartService.class);

        // Each toInstance value is fetched from app once, when configure() runs; a later change in
        // app is not seen by the injector.
        bind(UIController.class).toInstance(app.getUI());
        // Eager singletons are created when the injector is built, even if nothing has asked for
        // them yet.
        bind(ICPNative.class).to(CPNative.class).asEagerSingleton();
        bind(IWindowsFileMetadata.class).toInstance(WindowsFileMetadata.INSTANCE);
        bind(HttpTokenAuthorizer.class).toInstance(app.getHttpTokenAuthorizer());
        bind(IDefaultMessenger.class).toInstance(app);
        bind(LegacyMessageReceiptExecutor.class).toInstance(app.getLegacyMessageReceiptExecutor());
        bind(MessageReceiptExecutor.class).toInstance(app.getMessageReceiptExecutor());
        bind(ScheduledExecutorService.class).toInstance(app.getScheduledExecutorService());
        bind(ISettingsProvider.class).toInstance(app);
        bind(NetworkInterfaceWatcher.class).toInstance(NetworkInterfaceWatcher.getInstance());
        bind(AuthorizerService.class).to(AuthorizerServiceImpl.class).asEagerSingleton();
        // Unlike the toInstance bindings, the schedule is looked up from app's backup controller
        // on each injection, because the provider runs each time and the binding has no scope.
        bind(BackupSchedule.class).toProvider((Provider<BackupSchedule>) () -> app.getBackupController().getSchedule());
        bind(ServiceProxy.class);
        bind(RuntimeMXBean.class).toInstance(ManagementFactory.getRuntimeMXBean());
        bind(IPasswordHashUtils.class).to(PasswordHashUtils.class).asEagerSingleton();
        bind(ITimeService.class).to(TimeService.class).asEagerSingleton();

        // The proxy bindings come from ProxyModule; the auto-config service is registered with its
        // implementation afterwards.
        install(new ProxyModule());
        addService(ProxyAutoConfigService.class, ProxyAutoConfigServiceImpl.class);
    }

    /**
     * Built once per injector. Only ServiceCommand, AgentCommand and EngineCommand classes are
     * given to the executor.
     */
    @Provides
    @Singleton
    private CliExecutor getCliExecutor() {
        return CliExecutor.buildFromClasses(app,
                ImmutableSet.of(
                        ServiceCommand.class,
                        AgentCommand.class,
                        EngineCommand.class));
    }

    @Singleton
    @Provides
    private FileTransferService getFileTransferService() {
        return FileTransferService.getInstance();
    }

    /**
     * Singleton scope means the first executor returned by app is reused for every injection with
     * this name.
     */
    @Provides
    @com.google.inject.Singleton
    @Named(BACKGROUND_IO_SCHEDULED_EXECUTOR)
    private ScheduledExecutorService getBackgroundIoExecutor() {
        return app.getBackgroundIoScheduledExecutorService();
    }
}
