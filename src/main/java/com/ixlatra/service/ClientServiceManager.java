/*
 * Runs the client's services in three nested layers (platform, universal and authorized), each
 * with its own Guice injector and Guava ServiceManager; the universal injector is a child of the
 * platform one, and each authorized injector is a child of the universal one. The required order
 * is startPlatform, then startUniversalServices, then authorize and deauthorize as needed;
 * shutdown is stopAllExceptPlatform followed by stopPlatform. currentInjector always names the
 * innermost live layer, and it backs getInstance, getServices, injectMembers and the startup jobs.
 * Shared fields are read and written under the instance lock, while the slow start and stop work
 * runs outside the lock on local copies. Stopping walks chains of dependent services recursively,
 * within a per-service time budget and an overall one.
 */
package com.ixlatra.service;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.upgrade.UpgradeManager;
import com.ixlatra.service.upgrade.UpgradeModule;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.featuretoggle.FeatureToggles;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IAuthorizedAgent;
import com.renrilin.messaging.IUniversalAgent;
import com.renrilin.service.AbstractAuthorizedModule;
import com.renrilin.service.AbstractIdleServiceWithDependentServices;
import com.renrilin.service.AbstractPlatformModule;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.IClientService;
import com.renrilin.service.IPlatformService;
import com.renrilin.service.IServiceWithDependentServices;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.service.storage.AuthorizedStorageStartUpCryptoException;
import com.renrilin.service.storage.StorageCryptoException;
import com.renrilin.utils.GuiceUtils;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.ConfigurationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Types;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.inject.Singleton;

class ClientServiceManager {
    private static final Logger log = LoggerFactory.getLogger(ClientServiceManager.class, "CSM:: ");

    /**
     * True from the moment authorize has built the authorized layer until stopAuthorizedServices
     * runs or authorize rolls back; it gates which classes getInstance will hand out.
     */
    private boolean authorized = false;

    /**
     * Set once, by startPlatform; a non-null value is how the later phases check that the platform
     * has been started.
     */
    private Injector platformInjector;

    private ServiceManager platformServiceManager;

    private final Module platformModule;

    /**
     * A non-null value lets getInstance return universal services and agents; it also serves as
     * the parent of every authorized injector.
     */
    private Injector universalInjector;

    private ServiceManager universalServiceManager;

    private final Module universalModule;

    /**
     * Null whenever services are not authorized; the authorized injector itself is held only in
     * currentInjector.
     */
    private ServiceManager authorizedServiceManager;

    private final Module authorizedModule;

    /**
     * The platform, universal or authorized injector, whichever is innermost; it falls back to
     * universalInjector on deauthorization or a failed authorize.
     */
    private Injector currentInjector;

    /**
     * Service listener callbacks run here one at a time, off the service threads; the daemon flag
     * keeps this thread from holding the JVM open.
     */
    private final ExecutorService serviceListenerExecutor;

    /**
     * Completed with true only by the failure listener; it is replaced at the start of every
     * authorize attempt so a stale result is not reused, and it is never completed with false, so
     * any waiter must rely on a timeout.
     */
    private volatile CompletableFuture<Boolean> authorizedStorageCryptoError = new CompletableFuture<>();
    /**
     * Used only in debug log prefixes and decremented in the finally block of stopServices; the
     * depth limit there uses the method parameter of the same name.
     */
    private int recursiveStopCount;
    /**
     * Set only after the universal services report healthy; nothing in this class clears it again.
     */
    private boolean universalServicesStarted = false;

    ClientServiceManager(AbstractPlatformModule platformModule, AbstractUniversalModule universalModule,
        AbstractAuthorizedModule authorizedModule) {
        this.platformModule = platformModule;
        this.universalModule = universalModule;
        this.authorizedModule = authorizedModule;

        serviceListenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(
                "CSMListener %1$d").setDaemon(true).build());

        // Any code that needs to use the dependency injection framework, but cannot be in a class annotated with @Inject
        // can use this.
        DependencyInjectionBridge.initGlobalInstance(this::getInstance);
    }

    public boolean runUpgradeManager() {
        // Needs startPlatform to have run first, since platformInjector is dereferenced here; the
        // UpgradeModule bindings live only in a throwaway child injector.
        return new UpgradeManager().run(platformInjector.createChildInjector(new UpgradeModule()));
    }

    private void registerServiceListener(final Service service) {
        // Guava listeners see only transitions that happen after they are added, so every caller
        // registers this before calling startAsync.
        service.addListener(new Service.Listener() {
            @Override
            public void failed(Service.State from, Throwable failure) {
                // IllegalStateException failures are logged only at debug level; any other failure
                // is logged at error level.
                if (failure instanceof IllegalStateException) {
                    log.debug("Service {} failed while {}", service.getClass().getSimpleName(), from, failure);
                } else {
                    // Because this runs on serviceListenerExecutor, the flag can be set shortly
                    // after awaitHealthy has already thrown in authorize, which is why authorize
                    // waits on it.
                    if ((service instanceof AuthorizedStorageService) && (failure instanceof StorageCryptoException)) {
                        // If we hit a crypto failure while starting the storage service, let anyone waiting on that know
                        // there was an auth failure.
                        authorizedStorageCryptoError.complete(true);
                    }
                    log.error("Service {} failed while {}", service.getClass().getSimpleName(), from, failure);
                }
            }
        }, serviceListenerExecutor);
    }

    private void ensureScope(final IAuthorizedService service) {
        // Only annotations on the service's own class are checked. A violation throws
        // IllegalArgumentException inside authorize's try block, which rolls back the authorized
        // state and rethrows it as an IllegalStateException.
        Preconditions.checkArgument(service.getClass().getAnnotation(javax.inject.Singleton.class) == null
            && service.getClass().getAnnotation(com.google.inject.Singleton.class) == null, "Service "
            + service.getClass().getName() + " must NOT be a singleton");
    }

    public void startPlatform() throws Exception {
        final ServiceManager serviceManager;
        synchronized (this) {
        	// Together these checks make startPlatform a one-shot call that must come before any
        	// other phase.
        	Preconditions.checkState(platformInjector == null, "Unable to start platform, already started.");
            Preconditions.checkState(universalInjector == null,
                    "Unable to start platform, universal services already started.");
            Preconditions.checkState(!authorized, "Unable to start platform, already authorized.");

            // Assigning currentInjector here lets getInstance and getServices resolve platform
            // bindings from this point on.
            platformInjector = currentInjector = Guice.createInjector(platformModule);
            // The model reads the GUID while the platform services start.
            platformInjector.getInstance(IdentityInfo.class).load();

            // Passing false means platform services are not filtered by feature toggles, unlike
            // the universal and authorized services.
            final Set<IPlatformService> services = getServices(IPlatformService.class, false);
            services.forEach(this::registerServiceListener);

            platformServiceManager = serviceManager = new ServiceManager(services);
        }

        try {
            final long platformWaitMs = ServiceTimeoutConfig.Config.PLATFORM_WAIT_FOR_SERVICES.getMillis();
            log.info("-------------------------------------------------------------");
            log.info("Starting platform services, waiting up to {}ms...", platformWaitMs);
            final Stopwatch sw = Stopwatch.createStarted();
            // awaitHealthy throws TimeoutException if the services are not all running within the
            // wait, and IllegalStateException if one of them fails; both are wrapped below.
            serviceManager.startAsync().awaitHealthy(platformWaitMs, TimeUnit.MILLISECONDS);
            // log the config and identity here now that it might be set
            getInstance(IServiceConfig.class).getConfig().log();
            getInstance(IdentityInfo.class).log();
            getInstance(IServiceModel.class).getModel().log();
            log.info("Finished starting platform services in {}.", sw);
            log.info("-------------------------------------------------------------");

            // Runs inside the try block, so a failing startup job also surfaces as "Failed to
            // start platform services".
            runStartupJobs(false);
        } catch (final Exception e) {
            // if services failed they will have been logged by their own listers
            throw new Exception("Failed to start platform services.", e);
        }
    }

    /**
     * Jobs come from the current injector's multibound set, so the jobs available depend on the
     * phase; include(deauth) picks the subset. Jobs run one after another in set iteration order,
     * and the first one that throws stops the rest and is rethrown.
     */
    private void runStartupJobs(boolean deauth) {
        try {
            log.info("-------------------------------------------------------------");
            log.info("Running startup jobs...");
            final Stopwatch sw = Stopwatch.createStarted();
            // If no ServiceStartupJob set is bound, Guice throws ConfigurationException here,
            // which the catch below logs and rethrows.
            final Set<ServiceStartupJob> jobs = getInjector().getInstance(setOf(ServiceStartupJob.class));
            jobs.stream()
                .filter(j -> j.include(deauth))
                .forEach(this::runStartupJob);
            log.info("Finished running startup jobs in {}.", sw);
            log.info("-------------------------------------------------------------");
        } catch (final Exception e) {
            log.error("Failed to run startup jobs.", e);
            throw e;
        }
    }

    private void runStartupJob(final ServiceStartupJob job) {
        final Stopwatch sw = Stopwatch.createStarted();
        log.trace("Start job {}", job.getClass().getSimpleName());
        job.run();
        log.debug("Finish job {} in {}", job.getClass().getSimpleName(), sw);
    }

    void startUniversalServices() throws Exception {
        final ServiceManager serviceManager;
        synchronized (this) {
            Preconditions.checkState(
                    platformInjector != null,
                    "Failed to start universal services, must startPlatform first before starting universal services.");
            Preconditions.checkState(
                    !authorized,
                    "Failed to start universal services, must not be authorized when starting universal services.");

            // As a child injector, the universal layer can use platform bindings, but the platform
            // cannot see universal ones.
            universalInjector = currentInjector = platformInjector.createChildInjector(universalModule);

            // Passing true drops services whose associated feature toggle is disabled, so they are
            // never started.
            final Set<IUniversalService> services = getServices(IUniversalService.class, true);
            services.forEach(this::registerServiceListener);

            universalServiceManager = serviceManager = new ServiceManager(services);
        }

        try {
            log.info("-------------------------------------------------------------");
            log.info("Starting universal services.");
            final Stopwatch sw = Stopwatch.createStarted();
            final long universalWaitMs = ServiceTimeoutConfig.Config.UNIVERSAL_WAIT_FOR_SERVICES.getMillis();
            log.debug("Waiting {}ms for universal services", universalWaitMs);
            serviceManager.startAsync().awaitHealthy(universalWaitMs, TimeUnit.MILLISECONDS);
            log.info("Finished starting universal services in {}.", sw);
            log.info("-------------------------------------------------------------");
            // Reached only when awaitHealthy returns normally; a timeout or a failure leaves the
            // flag false.
            universalServicesStarted = true;
        } catch (final Exception e) {
            // if services failed they will have been logged by their own listers
            log.error("Failed to start universal services.", e);
            throw e;
        }
    }

    /**
     * sw is the shutdown stopwatch shared with stopPlatform, so both phases draw on one overall
     * time budget. State is copied under the lock, and the stopping itself happens outside it.
     */
    void stopAllExceptPlatform(final Stopwatch sw) {
        final boolean authorized;
        final ServiceManager universalServiceManager;
        final Injector universalInjector;
        synchronized (this) {
            authorized = this.authorized;
            universalServiceManager = this.universalServiceManager;
            universalInjector = this.universalInjector;
        }

        try {
            // Authorized services are stopped first; the time this takes is recorded as deauthTime
            // for the summary log.
            if (authorized) {
                stopAuthorizedServices(sw);
            }
            final long deauthTime = sw.elapsed(TimeUnit.MILLISECONDS);
            if (universalServiceManager != null) {
                log.info("-------------------------------------------------------------");
                log.info("Stopping universal services.");

                // Stop the UniversalService instances and gather all dependencies.
                if (this.universalInjector != null) {
                    stopServices(universalInjector, IUniversalService.class, sw);
                }
                // This is the time spent in the dependency-ordered stop alone, excluding
                // deauthTime.
                final long stopDepTime = sw.elapsed(TimeUnit.MILLISECONDS) - deauthTime;

                // Finally, stop all universal services
                universalServiceManager.stopAsync();
                // Example: with an overall budget of 30 s and 35 s already elapsed, this gives -5,
                // which is clamped to 0, so awaitStopped checks once and throws TimeoutException
                // if any service is still running.
                long remainingTimeSeconds = ServiceTimeoutConfig.Config.SHUTDOWN_WAIT_FOR_ALL_SERVICE.getValue(TimeUnit.SECONDS)
                        - sw.elapsed(TimeUnit.SECONDS);
                if (remainingTimeSeconds < 0L) {
                    remainingTimeSeconds = 0L;
                }
                universalServiceManager.awaitStopped(remainingTimeSeconds, TimeUnit.SECONDS);
                log.info("Finished stopping universal services in {} (deauthTime={}, stopDepTime={}).", sw,
                        Time.getLoggingElapsedTimeShortString(deauthTime), Time.getLoggingElapsedTimeShortString(stopDepTime));
                log.info("-------------------------------------------------------------");
            }
        } catch (final TimeoutException e) {
            log.warnWithDebugStack("Timed out stopping universal services (timeout={})", e, Time
                    .getLoggingElapsedTimeShortString(AbstractIdleServiceWithDependentServices.Config.SHUTDOWN_WAIT_FOR_SERVICE_IN_SECONDS
                            .getMillis()));
        } catch (final Exception e) {
            log.error("Failed to stop services.", e);
        }
    }

    /**
     * Same two-step stop as the universal layer: dependency-ordered stopping via stopServices
     * first, then the ServiceManager stops the rest within whatever remains of the overall budget
     * taken from sw.
     */
    void stopPlatform(final Stopwatch sw) {
        final ServiceManager platformServiceManager;
        final Injector platformInjector;

        synchronized (this) {
            platformServiceManager = this.platformServiceManager;
            platformInjector = this.platformInjector;
        }

        try {
            if (platformServiceManager != null) {
                log.info("-------------------------------------------------------------");
                log.info("Stopping platform services.");

                // Stop the platformInjector managed services first.
                if (platformInjector != null) {
                    // Platform services go through the dependent-service walk before the
                    // ServiceManager-wide stop below.
                    stopServices(platformInjector, IPlatformService.class, sw);
                }

                platformServiceManager.stopAsync();
                long remainingTimeSeconds = ServiceTimeoutConfig.Config.SHUTDOWN_WAIT_FOR_ALL_SERVICE.getValue(TimeUnit.SECONDS)
                        - sw.elapsed(TimeUnit.SECONDS);
                if (remainingTimeSeconds < 0L) {
                    remainingTimeSeconds = 0L;
                }
                platformServiceManager.awaitStopped(remainingTimeSeconds, TimeUnit.SECONDS);
                log.info("Finished stopping platform services in {}.", sw);
                log.info("-------------------------------------------------------------");
            }
        } catch (final TimeoutException e) {
            log.warnWithDebugStack("Timed out stopping platform services (timeout={})", e, Time
                    .getLoggingElapsedTimeShortString(AbstractIdleServiceWithDependentServices.Config.SHUTDOWN_WAIT_FOR_SERVICE_IN_SECONDS
                            .getMillis()));
        } catch (final Exception e) {
            log.error("Failed to stop platform services.", e);
        }
    }

    // Gets all services of the requested type and stops them.
    private <T extends Service> void stopServices(final Injector injector, final Class<T> clazz, final Stopwatch sw) {
        // The depth count starts at 0 here; the recursive overload increments it before it checks
        // the limit.
        final Set<T> services = GuiceUtils.getAllInstances(injector, clazz);
        stopServices(services, sw, 0L);
    }

    // Stops all the listed services that have no dependent services, then calls this method again for the dependent
    // services of those that implement IServiceWithDependentServices, stops them and waits for them to stop. Stops at
    // the configured maximum depth; at that depth, a warning is logged and further dependencies are skipped.
    <T extends Service> void stopServices(final Collection<T> services, final Stopwatch shutdownSw,
            long recursiveStopCount) {
        // An empty level returns before the depth is counted, so the recursion ends at the first
        // level that has no dependents.
        if (services.isEmpty()) {
            return;
        }

        try {
            // Example: with a maximum depth of 3, the top-level call runs at depth 1 and the
            // nested calls at 2 and 3; a fourth nested call logs the warning and leaves its
            // services unstopped.
            if (++recursiveStopCount > ServiceTimeoutConfig.Config.SHUTDOWN_DEPENDENCY_MAX_DEPTH.getValue()) {
                log.warnWithDebugStack("Too many levels of dependent services", new IllegalStateException(
                        "Too many levels of dependent services"));
                return;
            }

            log.debug("{}: Stopping {} services. {}", this.recursiveStopCount, services.size(), services);

            // The HashSet removes duplicates when several parents share a dependent, so each one
            // is stopped and awaited once per level.
            final Set<Service> servicesToStop = new HashSet<>();
            for (final T s : services) {
                // A service that has dependents is not stopped here itself. At the top level, the
                // caller's ServiceManager.stopAsync stops it; at deeper levels, the parent call's
                // loop over servicesToStop does.
                if (s instanceof IServiceWithDependentServices) {
                    final Collection<Service> dependentServices = ((IServiceWithDependentServices) s).getDependentServices();
                    log.debug("{}: Found {}({}) with {} service{} with dependencies", this.recursiveStopCount, s, s
                            .hashCode(), dependentServices.size(), dependentServices.size() != 1 ? "s" : "");
                    servicesToStop.addAll(dependentServices);
                } else {
                    log.debug("{}: Stopping service {} (no dependent services)", this.recursiveStopCount, s.getClass()
                            .getSimpleName());
                    s.stopAsync();
                }
            }

            // Recursing first means the deeper dependents are stopped and awaited before this
            // level's dependents are asked to stop.
            stopServices(servicesToStop, shutdownSw, recursiveStopCount);

            for (final Service s : servicesToStop) {
                log.debug("{}: Stopping service {}", this.recursiveStopCount, s.getClass().getSimpleName());
                s.stopAsync();
            }

            // One stopwatch covers the whole wait loop, so all services at this level share the
            // per-service budget: with a budget of 10 s, if the first wait takes 7 s, the next one
            // gets at most 3 s.
            final Stopwatch serviceSw = Stopwatch.createStarted();
            for (final Service s : servicesToStop) {
                final long remainingTimeSeconds = getRemainingShutdownTime(serviceSw, shutdownSw);
                try {
                    log.debug("{}: Waiting for {} to stop", this.recursiveStopCount, s);
                    s.awaitTerminated(remainingTimeSeconds, TimeUnit.SECONDS);
                } catch (TimeoutException | IllegalStateException e) {
                    log.warn("Failed to stop dependent service {}: {} (timeout={}s serviceSw={})", s, e.getMessage(),
                            remainingTimeSeconds, serviceSw, e);
                }
            }

            log.debug("{}: Finished stopping {} services; {} with dependencies", this.recursiveStopCount, services
                    .size(), servicesToStop.size());
        } finally {
            this.recursiveStopCount--;
        }
    }

    /**
     * Returns the smaller of the per-service remainder and the overall shutdown remainder, each
     * clamped at 0 and counted in whole seconds; a null stopwatch leaves that budget at its full
     * configured value. Example: per-service 10 s with 4 s elapsed gives 6, overall 30 s with 27 s
     * elapsed gives 3, so the result is 3.
     */
    static long getRemainingShutdownTime(final Stopwatch serviceSw, final Stopwatch shutdownSw) {
        long remainingServiceTime;
        if (serviceSw != null) {
            remainingServiceTime = AbstractIdleServiceWithDependentServices.Config.SHUTDOWN_WAIT_FOR_SERVICE_IN_SECONDS
                    .getValue(TimeUnit.SECONDS) - serviceSw.elapsed(TimeUnit.SECONDS);
            if (remainingServiceTime < 0L) {
                remainingServiceTime = 0L;
            }
        } else {
            remainingServiceTime = AbstractIdleServiceWithDependentServices.Config.SHUTDOWN_WAIT_FOR_SERVICE_IN_SECONDS
                    .getValue(TimeUnit.SECONDS);
        }
        if (shutdownSw != null) {
            long remainingShutdownTime = ServiceTimeoutConfig.Config.SHUTDOWN_WAIT_FOR_ALL_SERVICE
                    .getValue(TimeUnit.SECONDS) - shutdownSw.elapsed(TimeUnit.SECONDS);
            if (remainingShutdownTime < 0L) {
                remainingShutdownTime = 0L;
            }
            remainingServiceTime = Math.min(remainingShutdownTime, remainingServiceTime);
        }
        return remainingServiceTime;
    }

    synchronized boolean isAuthorized() {
        return authorized;
    }

    /**
     * Read without the lock, unlike isAuthorized.
     */
    public boolean isUniversalServicesStarted() {
        return universalServicesStarted;
    }

    void authorize(boolean startUp) {
        // These two checks read fields outside the lock; a call made before startUniversalServices
        // fails here with IllegalStateException.
        Preconditions.checkState(universalInjector != null, "Failed to authorize, manager has not yet been initialized.");
        Preconditions.checkState(universalServiceManager.isHealthy(),
                "Failed authorize, universal services have not yet been started.");
        final Stopwatch sw = Stopwatch.createStarted();
        try {
            final ServiceManager serviceManager;
            synchronized (this) {
                Preconditions.checkNotNull(platformInjector,
                        "Failed to start authorized services, platform hasn't been started.");
                Preconditions.checkNotNull(universalInjector,
                        "Failed to start authorized services, universal services haven't been started.");
                // Returns inside the try block, so an already-authorized manager is left as it is,
                // with no rollback.
                if (authorized) {
                    log.debug("Services have already been authorized.");
                    return;
                }
                // A fresh future keeps a crypto failure from an earlier attempt from being
                // reported for this one.
                authorizedStorageCryptoError = new CompletableFuture<>();
                // Each authorize builds a new child injector, so the authorized services are new
                // instances every time.
                currentInjector = universalInjector.createChildInjector(authorizedModule);

                final Set<IAuthorizedService> services = getServices(IAuthorizedService.class, true);
                log.debug("Found {} IAuthorizedService instances", services.size());
                services.forEach(this::ensureScope);
                services.forEach(this::registerServiceListener);

                authorizedServiceManager = serviceManager = new ServiceManager(services);
                // Set before the services start, so getInstance allows authorized types for
                // anything that looks them up while the services are starting.
                authorized = true;
            }

            log.info("------------------------------");
            log.info("Starting authorized services.");
            final long authorizedWaitMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
            log.debug("Waiting {}ms for authorized services", authorizedWaitMs);
            serviceManager.startAsync().awaitHealthy(authorizedWaitMs, TimeUnit.MILLISECONDS);
            log.info("Finished starting authorized services in {}.", sw);
            log.info("------------------------------");

            // register the authorized agents with the peer service
            final PeerService peerService = getInstance(PeerService.class);
            final Set<IAuthorizedAgent> authorizedAgents = getInjector().getInstance(setOf(IAuthorizedAgent.class));
            authorizedAgents.forEach(peerService::addRegularAgent);
        } catch (final Exception e) {
            // Rollback: the injector goes back to the universal layer and the authorized services
            // are asked to stop, with no wait for them.
            final ServiceManager serviceManager;
            synchronized (this) {
                serviceManager = this.authorizedServiceManager;
                authorizedServiceManager = null;
                currentInjector = universalInjector;
                authorized = false;
            }

            if (serviceManager != null) {
                serviceManager.stopAsync();
            }

            // throw a special exception if the authorized storage service failed because of a crypto service error
            if (getAuthorizedStorageCryptoError()) {
                throw new AuthorizedStorageStartUpCryptoException("Unable to start authorized storage service.", e);
            }

            throw new IllegalStateException("Failed to start authorized services.", e);
        }
    }

    private boolean getAuthorizedStorageCryptoError() {
        try {
            return authorizedStorageCryptoError.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException e) {
            log.trace("Timeout or interruption while waiting for authorizedStorageCryptoError, assuming false.");
            return false;
        } catch (Exception e) {
            log.warn("Unable to wait for authorizedStorageCryptoError", e);
            return false;
        }
    }

    /**
     * Requires a healthy platform. It stops the authorized layer if there is one; because that
     * resets currentInjector, the lookups below resolve against the universal injector. It then
     * tells every remaining service to drop its authorized state and runs the deauthorization
     * startup jobs.
     */
    void deauthorize() {
        final boolean authorized;
        synchronized (this) {
            Preconditions.checkState(platformInjector != null,
                    "Failed to deauthorize, platform has not yet been started (null injector).");
            // If startPlatform threw before the manager was assigned, this dereferences null; if
            // the platform services are not all running, it throws IllegalStateException.
            Preconditions.checkState(platformServiceManager.isHealthy(),
                    "Failed to deauthorize, platform has not yet been started (null manager).");
            authorized = this.authorized;
        }

        if (authorized) {
            stopAuthorizedServices(Stopwatch.createStarted());
        } else {
            log.debug("Services have already been deauthorized.");
        }

        // call deauthorize on services
        final Set<IUniversalService> universalServices = getServices(IUniversalService.class, true);
        universalServices.forEach(IUniversalService::deauthorize);

        // Config and model are deauthorized ahead of the other platform services, so the filter
        // below skips them to keep each one deauthorized once.
        getInstance(IServiceConfig.class).deauthorize();
        getInstance(IServiceModel.class).deauthorize();

        final Set<IPlatformService> platformServices = getServices(IPlatformService.class, false);
        platformServices
            .stream()
            .filter(s -> !(s instanceof IServiceConfig || s instanceof IServiceModel))
            .forEach(IPlatformService::deauthorize);

        // run deauth startup jobs
        runStartupJobs(true);
    }

    /**
     * The state flips under the lock before stopping begins, so from here on getInstance refuses
     * authorized types. This requires every authorized service to be running; a failed service
     * makes the check throw.
     */
    private void stopAuthorizedServices(final Stopwatch shutdownSw) {
        final Stopwatch sw = Stopwatch.createStarted();

        final ServiceManager serviceManager;
        final Injector authorizedInjector;
        synchronized (this) {
            Preconditions.checkState(authorizedServiceManager.isHealthy(),
                    "Failed deauthorize, authorized services have not yet been started.");
            serviceManager = authorizedServiceManager;
            // The authorized injector is kept only in currentInjector, so it must be captured
            // before currentInjector is reset below.
            authorizedInjector = currentInjector;
            authorized = false;
            currentInjector = universalInjector;
            authorizedServiceManager = null;
        }

        if (serviceManager != null) {
            log.info("------------------------------");
            log.info("Stopping authorized services.");

            // stop the services from the authorized injector and their dependencies
            if (authorizedInjector != null) {
                stopServices(authorizedInjector, IAuthorizedService.class, shutdownSw);
            }
            final long stopDepTime = sw.elapsed(TimeUnit.MILLISECONDS);

            // With no per-service stopwatch, the wait is the full per-service budget capped by
            // what remains of the overall one: 10 s per service and 4 s left overall gives 4.
            final long remainingTimeSeconds = getRemainingShutdownTime(null, shutdownSw);
            try {
                serviceManager.stopAsync().awaitStopped(remainingTimeSeconds, TimeUnit.SECONDS);
            } catch (final TimeoutException e) {
                log.warnWithDebugStack("Timed out stopping authorized services (timeout={}s)", e, remainingTimeSeconds);
            } catch (final Exception e) {
                log.error("Failed to stop authorized services.", e);
            }
            log.info("Finished stopping authorized services in {} (stopDepTime={}).", sw, Time
                    .getLoggingElapsedTimeShortString(stopDepTime));
            log.info("------------------------------");
        }
    }

    /**
     * Before authorization, authorized services and agents are refused, and so is any class that
     * has no existing binding, which stops Guice from creating unbound classes on demand.
     * Universal types are refused until the universal injector exists. The isAuthorized call
     * reenters the lock this method already holds.
     */
    synchronized <T> T getInstance(final Class<T> cls) {
        if (!isAuthorized()) {
            if (IAuthorizedService.class.isAssignableFrom(cls) || IAuthorizedAgent.class.isAssignableFrom(cls)) {
                throw new DebugRuntimeException("Unable to get an instance of {}, not authorized.", cls);
            }
            if (getInjector().getExistingBinding(Key.get(cls)) == null) {
                throw new DebugRuntimeException("Unauthorized call to unbound class {} not allowed.", cls);
            }
        }

        if (universalInjector == null) {
            if (IUniversalService.class.isAssignableFrom(cls) || IUniversalAgent.class.isAssignableFrom(cls)) {
                throw new DebugRuntimeException("Unable to get an instance of {}, universal services not yet started.",
                        cls);
            }
        }

        return getInjector().getInstance(cls);
    }

    private <T extends IClientService> Set<T> getServices(final Class<T> cls,
            final boolean filterDisabledFeatures) {
        try {
            // Guice throws ConfigurationException when the current injector has no multibound set
            // for cls; this method turns that into an empty set.
            final Set<T> clientServices = getInjector().getInstance(setOf(cls));
            return clientServices.stream()
                    .filter(s -> !filterDisabledFeatures || isFeatureEnabled(s))
                    .collect(Collectors.toSet());
        } catch (final ConfigurationException e) {
            log.debugWithTraceStack("Unable to get set of {}, none yet found in injector.", e, cls.getSimpleName());
            return Collections.emptySet();
        }
    }

    void injectMembers(final Object instance) {
        // Members are injected from whichever layer is current, so the same object can receive
        // different bindings depending on the phase.
        getInjector().injectMembers(instance);
    }

    synchronized private Injector getInjector() {
        // Throws IllegalStateException before startPlatform has set any injector.
        Preconditions.checkState(currentInjector != null);
        return currentInjector;
    }

    private static boolean isFeatureEnabled(IClientService service) {
        return !FeatureToggles.isAssociatedFeatureDisabled(service.getClass(), "A service was not added to the service manager");
    }

    Set<IEngineDiagResponder> getDiagnosticResponders() {
        // Reads the flag without the lock; when unauthorized, the authorized injector is not
        // current, so there is nothing to search.
        if (!authorized) {
            return Collections.emptySet();
        }

        // Passing false means services whose feature is disabled are included too.
        final Set<IAuthorizedService> services = getServices(IAuthorizedService.class, false);
        return services.stream()
            .filter(s -> s instanceof IEngineDiagResponder)
            .map(s -> (IEngineDiagResponder) s)
            .collect(Collectors.toSet());
    }

    @SuppressWarnings("unchecked")
    private static <T> Key<Set<T>> setOf(Class<T> type) {
        // Types.setOf returns an untyped Type, so the cast is unchecked; the key is built from
        // Set<T>, which is how Guice multibindings are looked up.
        return (Key<Set<T>>) Key.get(TypeLiteral.get(Types.setOf(type)));
    }
}
