/*
 * Fetches pre-login client customizations after the application reports it is ready, and keeps the
 * result in memory. startUp waits for the deployment and storage services and stays passive if the
 * user has ever authenticated. It then reads the deployment policy token and server URL from
 * storage and subscribes to the event bus only when both exist. On ServiceReadyEvent,
 * getPreLoginCustomizations first loads the template from CustomizationRepository and asks the
 * server only when nothing is stored and no authentication has happened. isProcessing is true from
 * the start of startUp until startUp returns early, fails, or the ready event has been handled,
 * and shutDown clears it.
 */
package com.renrilin.service.clientcustomization;

import com.ixlatra.service.event.ServiceReadyEvent;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.ServiceProxy;
import com.renrilin.service.clientcustomization.rest.BasicCustomizationResponse;
import com.renrilin.service.deployment.DeploymentService;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;

@Singleton
public class CustomizationUniversalService extends AbstractIdleService implements IUniversalService {

    private final static Logger log = LoggerFactory.getLogger(CustomizationUniversalService.class, "ClientCustomization:: ");

    /**
     * Written from the startup thread, the event handler and shutDown; volatile so that readers of
     * isProcessing see the latest value.
     */
    private volatile boolean isProcessing;
    /**
     * Empty until a template is loaded, and replaced as a whole by resetCachedResponse rather than
     * changed in place.
     */
    private volatile Optional<BasicCustomizationResponse> cachedCustomizationResponse;
    /**
     * Read once in startUp. If it is absent, it becomes an empty string when the server retriever
     * is built.
     */
    private volatile Optional<String> deploymentPolicyToken;
    private volatile Optional<String> serverUrl;

    @Inject
    private UniversalStorageService universalStorageService;

    @Inject
    private IServiceModel serviceModel;

    @Inject
    private EventBus eventBus;

    @Inject
    private ServiceProxy serviceProxy;

    @Inject
    private DeploymentService deploymentService;

    @Inject
    private IRestRequesterBuilderFactory restRequesterFactory;

    @Inject
    private CustomizationRepository customizationRepository;

    /**
     * Starts with empty Optionals instead of nulls, so getCachedResponse and the orElse calls work
     * even if startUp never assigned them.
     */
    public CustomizationUniversalService() {
        isProcessing = false;
        cachedCustomizationResponse = Optional.empty();
        deploymentPolicyToken = Optional.empty();
        serverUrl = Optional.empty();
    }

    @Override
    protected void startUp() {
        try {
            isProcessing = true;
            final Stopwatch sw = Stopwatch.createStarted();
            // Blocks until both services are running, because the property reads below go through
            // universalStorageService.
            serviceProxy.awaitRunning(deploymentService);
            serviceProxy.awaitRunning(universalStorageService);

            // If already authenticated at some point, disable this service completely.
            if (everAuthenticated()) {
                log.info("STARTED but disabled, we have already authenticated at a some point.");
                isProcessing = false;
                return;
            }

            deploymentPolicyToken = getDeploymentPolicyToken();
            serverUrl = getDeploymentServerUrl();

            if (!deploymentPolicyToken.isPresent()) {
                log.info("Unable to get client customization data. The deploymentPolicyToken was not found. StartUp is stopping.");
                isProcessing = false;
                return;
            }
            if (!serverUrl.isPresent()) {
                log.info("Unable to get client customization data. The serverUrl was not found. StartUp is stopping.");
                isProcessing = false;
                return;
            }

            // Registration is the last step, so handleServiceReady can run only after the token
            // and the URL were both found; every early return leaves the service unregistered.
            eventBus.register(this);
            log.info("STARTED in {}", sw);
        } catch (final Exception e) {
            isProcessing = false;
            log.warn("Failed to start.", e);
        }
    }

    @Override
    protected void shutDown() {
        try {
            eventBus.unregister(this);
        } catch (final IllegalArgumentException e) {
            // This can happen if this service startUp was short circuited and never registered.
            log.trace("Expected exception if this service was running disabled and not registered with the eventBus.");
        } finally {
            isProcessing = false;
        }
    }

    @Subscribe
    public void handleServiceReady(ServiceReadyEvent event) {
        log.debug("Begin customization handleServiceReady");
        try {
            getPreLoginCustomizations();
        } catch (final Exception e) {
            log.warn("Unable to get preLogin client customization data", e);
        } finally {
            isProcessing = false;
        }
    }

    /**
     * Returns the preLogin client customizations. This method may return a stale version of the PreLogin customizations, stored from a prior authentication.
     * After the user authenticates, this method will always return the version of the PreLogin customizations previously set.
     *
     * @return The version of the PreLogin client customizations. This can be stale from prior authentications
     */
    public Optional<BasicCustomizationResponse> getPreLoginCustomizations() {
        // Storage is read on every call, so the in-memory cache is overwritten by what is stored,
        // or emptied when nothing is stored.
        cacheCustomizationsFromStorage();

        // The server is asked only when storage held nothing and no authentication has ever
        // happened; after the first login, the stored pre-login template stays fixed.
        if (!getCachedResponse().isPresent() && !everAuthenticated()) {
            cacheAndStoreCustomizationsFromServer();
        }

        // If authenticated at any point, this will always be the preLogin customization version authenticated at the time.
        return getCachedResponse();
    }

    private boolean everAuthenticated() {
        // True if the user is authenticated now or a positive last-authorized time was recorded; a
        // time of 0 counts as never.
        return serviceModel.isAuthenticated() || serviceModel.getAppState().getLastAuthorizedTime() > 0;
    }

    private void resetCachedResponse(final Optional<CustomizationTemplate> customizationTemplateOptional) {
        // Wraps a found template in a new BasicCustomizationResponse; an empty Optional clears the
        // cache.
        cachedCustomizationResponse = customizationTemplateOptional.isPresent() ? Optional.of(new BasicCustomizationResponse(customizationTemplateOptional.get())) : Optional.empty();
    }

    synchronized Optional<BasicCustomizationResponse> getCachedResponse() {
        return cachedCustomizationResponse;
    }

    void cacheCustomizationsFromStorage() {
        log.debug("Begin cacheCustomizationsFromStorage");
        final Optional<CustomizationTemplate> customizationTemplateOptional = customizationRepository.get();
        resetCachedResponse(customizationTemplateOptional);
    }

    synchronized void cacheAndStoreCustomizationsFromServer() {
        log.debug("Data not available in memory or disk, going to server.");
        Optional<CustomizationTemplate> templateOptional;
        try {
            // Missing values become empty strings, and the retriever's getDataFromServer returns
            // empty for a blank token without making a request. The repository is passed in so
            // that the retriever itself can store or remove the template.
            final PreLoginCustomizationTemplateRetriever dataService = new PreLoginCustomizationTemplateRetriever(restRequesterFactory, serverUrl.orElse(""), CustomizationTemplate.class, deploymentPolicyToken.orElse(""), customizationRepository);
            templateOptional = dataService.get();
        } catch (final CommandException e) {
            // A CommandException, such as the one getDataFromServer throws for statuses other than
            // 200 and 404, is logged and treated as no template, which also empties the cache
            // below.
            log.infoWithDebugStack("Unable to get preLogin client customization data from the server, for deploymentPolicyToken. serverUrl = {} Error message= {}", e, serverUrl, e.getMessage());
            templateOptional = Optional.empty();
        }
        resetCachedResponse(templateOptional);
    }

    private Optional<String> getDeploymentPolicyToken() {
        // An absent property yields an empty Optional, which makes startUp stop before it
        // registers.
        return universalStorageService.getPropertyString("deployment_policyToken");
    }

    private Optional<String> getDeploymentServerUrl() {
        return universalStorageService.getPropertyString("deployment_serverUrl");
    }

    /**
     * Is the CustomizationUniversalService processing. True while starting up or fetching the pre-login customizations.
     *
     * @return true if processing, false otherwise.
     */
    public synchronized boolean isProcessing() {
        return isProcessing;
    }

    /**
     * Package-private setter that replaces the injected repository.
     */
    void setCustomizationRepository(CustomizationRepository customizationRepository) {
        this.customizationRepository = customizationRepository;
    }
}
