/*
 * Runs client commands either on the caller's thread or queued on a bounded thread pool, as a
 * Guava service whose start prestarts the pool's core threads and whose stop shuts the pool down.
 * Both the synchronous and asynchronous paths end in _run, which checks the command's feature
 * toggle, then authorization, injects the command's members through the ClientServiceManager and
 * executes it. init must supply the ClientServiceManager before any command runs or injectMembers
 * is called, since those paths dereference it.
 */
package com.ixlatra.service;

import com.renrilin.core.CommandException;
import com.renrilin.featuretoggle.FeatureToggleDisabledException;
import com.renrilin.featuretoggle.FeatureToggles;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.runtime.UnableToExecuteException;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.BaseClientCmd;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.NotAuthorizedException;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The client runtime.
 */
@Singleton
public class GuiceClientRuntime extends AbstractService implements IClientRuntimeService, IApiClientRuntime {
    private static final Logger log = LoggerFactory.getLogger(GuiceClientRuntime.class, "CMD:: ");

    /**
     * Set only by init and null until then; every run path and injectMembers depend on it.
     */
    private ClientServiceManager clientServiceManager;

    /** The client runtime CMD executor */
    private final ThreadPoolExecutor executor;

    /**
     * These values are read once, in the constructor, so a changed value only affects a runtime
     * created afterwards, in line with requiresRestart.
     */
    @PropertyContainer
    public static final class Properties {
        private Properties() {
            // constants
        }

        @Property(name = "clientRuntime-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the client runtime executor")
        static final IntProperty INIT_THREAD_COUNT = IntProperty.create();

        @Property(name = "clientRuntime-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the client runtime executor")
        static final IntProperty MAX_THREAD_COUNT = IntProperty.create();

        @Property(name = "clientRuntime-keepAlive", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("How long to keep idle threads alive for the client runtime executor")
        static final TimeProperty KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);

        @Property(name = "clientRuntime-queueSize", defaultValue = "2048", requiresRestart = true)
        @PropertyDescription("Size of queue used by the client runtime executor")
        static final IntProperty QUEUE_SIZE = IntProperty.create();
    }

    public GuiceClientRuntime() {
        int init = Properties.INIT_THREAD_COUNT.getValue();
        int max = Properties.MAX_THREAD_COUNT.getValue();
        TimeUnit keepAliveUnits = TimeUnit.SECONDS;
        long keepAlive = Properties.KEEP_ALIVE_SECONDS.getValue(keepAliveUnits);
        int queueSize = Properties.QUEUE_SIZE.getValue();

        // Because the queue is bounded, the pool grows past init threads only once the queue is
        // full. With the defaults of 1, 4 and 2048, a second thread starts only when 2048 tasks
        // are already waiting. A task that arrives while 4 threads are busy and the queue is full
        // is refused by the AbortPolicy, which _runAsync turns into UnableToExecuteException.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(queueSize);
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        builder.setNameFormat("CMD %1$d");
        // Daemon threads do not keep the JVM running after non-daemon threads finish.
        builder.setDaemon(true);
        ThreadPoolExecutor.AbortPolicy abortPolicy = new ThreadPoolExecutor.AbortPolicy();
        executor = new ThreadPoolExecutor(init, max, keepAlive, keepAliveUnits, queue, builder.build(), abortPolicy);

        log.info("CREATED client runtime -- initialThreadCount={}, maxThreadCount={}, keepAlive={}s, queueSize={}",
                init, max, keepAlive, queueSize);
    }

    public void init(ClientServiceManager clientServiceManager) {
        this.clientServiceManager = clientServiceManager;
    }

    @Override
    protected void doStart() {
        final Stopwatch sw = Stopwatch.createStarted();
        log.debug("Starting client runtime.");
        // Creates the init core threads up front, so the first queued commands do not wait for a
        // thread to be created.
        executor.prestartAllCoreThreads();
        log.info("STARTED client runtime in {}.", sw);
        notifyStarted();
    }

    @Override
    protected void doStop() {
        if (executor != null) {
            log.debug("Stopping client runtime.");
            final Stopwatch sw = Stopwatch.createStarted();
            // shutdown lets running and queued commands finish but refuses new submissions. It
            // does not wait, so the logged time covers only the call, and the service is reported
            // stopped while commands may still be executing.
            executor.shutdown();
            log.info("STOPPED client runtime in {}.", sw);
        }
        notifyStopped();
    }

    @Override
    public <T> T run(final ApiClientCmd<T> command) throws CommandException {
        return _run(command);
    }

    @Override
    public <T> Future<T> runAsync(final ApiClientCmd<T> command) throws CommandException {
        return _runAsync(command);
    }

    @Override
    public <T> T run(final ClientCmd<T> command) throws CommandException {
        return _run(command);
    }

    @Override
    public <T> Future<T> runAsync(final ClientCmd<T> command) throws CommandException {
        return _runAsync(command);
    }

    public void injectMembers(Object instance) {
        clientServiceManager.injectMembers(instance);
    }

    private <T> T _run(final BaseClientCmd<T> command) throws CommandException {
        Stopwatch sw = Stopwatch.createStarted();
        log.trace("{}:: STARTED - {}", command.getClass().getSimpleName(), command.getClass().getPackage());
        try {
            // Order matters: a disabled command fails with FeatureToggleDisabledException before
            // authorization is checked. Members are injected only after both checks pass, so exec
            // never runs on a command that failed either check.
            checkFeatureEnabled(command);
            checkAuthorized(command);
            clientServiceManager.injectMembers(command);
            return command.exec();
        } finally {
            log.trace("{}:: FINISHED in {} - {}", command.getClass().getSimpleName(), sw,
                    command.getClass().getPackage());
        }
    }

    private <T> Future<T> _runAsync(final BaseClientCmd<T> command) throws CommandException {
        final GuiceClientRuntime self = this;
        log.trace("{}:: QUEUING - {}", command.getClass().getSimpleName(), command.getClass().getPackage());
        // Authorization is checked on the caller's thread, so an unauthorized caller gets
        // NotAuthorizedException at once instead of through the Future. The feature toggle is
        // checked only later, on the worker thread, where its exception reaches the caller through
        // Future.get. Authorization is checked again there, inside _run.
        checkAuthorized(command);
        try {
            return executor.submit(new Callable<T>() {
                @Override
                public T call() throws Exception {
                    // Any exception from _run is captured by the returned Future rather than
                    // thrown to the submitter.
                    return self._run(command);
                }
            });
        } catch (RejectedExecutionException ree) {
            throw new UnableToExecuteException("Problem trying to execute command " + command.getClass().getName(),
                    ree);
        }
    }

    private void checkFeatureEnabled(BaseClientCmd<?> command) throws FeatureToggleDisabledException {
        if (FeatureToggles.isAssociatedFeatureDisabled(command.getClass(), "Failing command")) {
            throw new FeatureToggleDisabledException(command.getClass());
        }
    }

    private void checkAuthorized(BaseClientCmd<?> command) throws NotAuthorizedException {
        // A command whose class carries NoAuthRequired skips the authorization check entirely.
        NoAuthRequired noAuthRequired = command.getClass().getAnnotation(NoAuthRequired.class);
        if (noAuthRequired == null) {
            if (!clientServiceManager.isAuthorized()) {
                throw new NotAuthorizedException(command);
            }
        }
    }

}
