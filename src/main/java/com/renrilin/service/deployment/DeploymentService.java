/*
 * Fetches a deployment package from a server and applies it, unless the client has ever
 * authenticated. startUp waits for universal storage, then reads the deployment parameters from a
 * properties file or, failing that, from the startup arguments. It saves the token, deployment
 * URL, SSL whitelist and authority-selector URL, adjusts the proxy settings and registers for
 * events. Once both a ServiceReadyEvent and a ProxyCheckedEvent have arrived,
 * retrieveAndProcessDeploymentPackage fetches the package over HTTPS, writes its authority
 * addresses, transport key and registration key into the config and model, runs the policy's user
 * script to find the user's name and home, and auto-registers if the policy asks. A failed fetch,
 * or processing that asks for a retry, reschedules the whole pass on the shared executor, and
 * isDeploying stays true until a final outcome clears it.
 */
package com.renrilin.service.deployment;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.event.AuthorizedEvent;
import com.ixlatra.service.event.ServiceReadyEvent;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.peer.AuthorizerService;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.rest.requester.RequestFailedException;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.ServiceProxy;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.proxy.ProxyCheckedEvent;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This service processes the request to retrieve the deployment package from the server. It persists the package data
 * on behalf of other services.
 */
@Singleton
public class DeploymentService extends AbstractIdleService implements IUniversalService {

    private static final Logger log = LoggerFactory.getLogger(DeploymentService.class, "Deploy:: ");

    /**
     * Both flags are set only by the two readiness handlers, under this object's monitor.
     * Retrieval starts from whichever handler sets its flag second, so the order in which the two
     * events arrive does not matter.
     */
    private boolean serviceReady;
    private boolean proxyReady;

    @Inject
    private ServiceArguments serviceArguments;
    @Inject
    private UniversalStorageService universalStorageService;
    @Inject
    private IServiceConfig serviceConfigService;
    @Inject
    private ServiceProxy serviceProxy;
    @Inject
    private IRestRequesterBuilderFactory restRequesterFactory;
    @Inject
    private IServiceModel serviceModel;
    @Inject
    private ScheduledExecutorService scheduledExecutorService;
    @Inject
    private EventBus eventBus;
    @Inject
    private AuthorizerService authorizerService;
    @Inject
    private IClientRuntime runtime;
    @Inject
    private IdentityInfo identity;
    @Inject
    private DeploymentPropertiesFile deploymentPropertiesFile;
    @Inject
    private UserScriptExecutor userScriptExecutor;

    /**
     * These keys are looked up in the initial-parameter map read from the properties file or the
     * startup arguments. The PROPERTY_NAME constants below are the universal-storage keys the
     * values are saved under.
     */
    private static final String DEPLOYMENT_POLICY_TOKEN_ARG_NAME = "DEPLOYMENT_POLICY_TOKEN";
    private static final String DEPLOYMENT_URL_ARG_NAME = "DEPLOYMENT_URL";
    public static final String SSL_WHITELIST_ARG_NAME = "SSL_WHITELIST";
    public static final String AUTHORITY_SELECTOR_API_URL_ARG_NAME = "AUTHORITY_SELECTOR_API_URL";

    public static final String DEPLOYMENT_URL_PROPERTY_NAME = "deployment_serverUrl";
    public static final String DEPLOYMENT_POLICY_TOKEN_PROPERTY_NAME = "deployment_policyToken";
    public static final String SSL_WHITELIST_PROPERTY_NAME = "rest_sslWhitelist";
    public static final String AUTHORITY_SELECTOR_API_URL_PROPERTY_NAME = "deployment_authoritySelectorApiUrl";

    private static final String PROXY_URL_ARG_NAME = "PROXY_URL";

    /**
     * Both periods are read through getValue or getValueAsInt each time a retry is scheduled,
     * rather than being cached in a field.
     */
    @PropertyContainer
    private interface Props {
        @Property(name = "deployment-packageGetRetryPeriodInMinutes", defaultValue = "5", requiresRestart = false)
        @PropertyDescription("How often we retry if we are instructed by the installer to call the server to retrieve a deployment package, but cannot contact the server to do so.")
        TimeProperty PACKAGE_GET_RETRY_PERIOD = TimeProperty.create(TimeUnit.MINUTES);

        @Property(name = "deployment-packageProcessingRetryPeriodInMinutes", defaultValue = "60", requiresRestart = false)
        @PropertyDescription("How often we retry processing the deployment package if we encounter a problem doing so.")
        TimeProperty PACKAGE_PROCESSING_RETRY_PERIOD = TimeProperty.create(TimeUnit.MINUTES);
    }

    /**
     * Starts true, so callers see deployment as in progress until a final outcome clears it. It is
     * volatile because it is written from event handlers and scheduled retry tasks and read
     * through isDeploying().
     */
    private volatile boolean isDeploying = true;

    @Override
    protected void startUp() {
        try {
            if (everAuthenticated()) {
                log.info("STARTED but disabled, we have already authenticated.");
                isDeploying = false;
                return;
            }

            final Stopwatch sw = Stopwatch.createStarted();
            // Storage must be running before persistInitialParameters writes to it and before
            // retrieval later reads the URL and token back.
            serviceProxy.awaitRunning(universalStorageService);
            final var initialParameters = persistInitialParameters();
            // Registering only after the parameters are stored ensures the readiness handlers find
            // the URL and token already saved.
            eventBus.register(this);
            log.info("STARTED in {} with {}", sw, initialParameters);
        } catch (final Exception e) {
            log.warn("Failed to start.", e);
            isDeploying = false;
        }
    }

    private boolean everAuthenticated() {
        // A lastAuthorizedTime of 0 or less is read as never authorized. A client that
        // authenticated once therefore stays out of deployment even while it is not currently
        // authenticated.
        return serviceModel.isAuthenticated() || serviceModel.getAppState().getLastAuthorizedTime() > 0;
    }

    @Override
    protected void shutDown() {
        // EventBus.unregister throws IllegalArgumentException for an object it never registered,
        // which is the case whenever startUp returned early or failed before registering.
        try {
            eventBus.unregister(this);
        } catch (final IllegalArgumentException e) {
            log.trace("We may not have registered to the EventBus if this service was running disabled. "
                    + "This is an expected exception.");
        }
    }

    @Override
    protected String serviceName() {
        return "Deploy";
    }

    /**
     * Note that this should only be called after we are fully started.
     */
    public boolean isDeploying() {
        // Before startUp runs, this returns the initial true even when deployment will turn out to
        // be disabled.
        return isDeploying;
    }

    @Subscribe
    public synchronized void handleServiceReady(final ServiceReadyEvent event) {
        serviceReady = true;
        if (proxyReady) {
            retrieveAndProcessDeploymentPackage();
        }
    }

    @Subscribe
    public void handleAuthorized(final AuthorizedEvent event) {
        // Only clears the flag. Retries already scheduled on the executor still run, and each
        // stops itself through the everAuthenticated check once that holds.
        isDeploying = false;
    }

    /**
     * We don't absolutely require the proxy/pac stuff to have been evaluated for deployment retrieval, but it makes it
     * more likely to succeed so we prefer to wait for it to be complete.
     */
    @Subscribe
    public synchronized void handleProxyChecked(ProxyCheckedEvent event) {
        proxyReady = true;
        if (serviceReady) {
            retrieveAndProcessDeploymentPackage();
        }
    }

    /**
     * Entry point for the first attempt and for every scheduled retry, so each pass re-reads the
     * URL and token from storage and re-checks authentication. A missing URL or token ends
     * deployment but leaves any stored value in place; only the authenticated path and the final
     * outcomes delete them.
     */
    private void retrieveAndProcessDeploymentPackage() {
        if (everAuthenticated()) {
            log.info("Deployment package processing completed/not needed, we have already authenticated");
            deleteTemporaryDeploymentProperties();
            isDeploying = false;
            return;
        }

        final var deploymentUrl = getDeploymentUrl();
        if (deploymentUrl.isEmpty()) {
            log.info("No deployment URL available, not attempting deployment package processing");
            isDeploying = false;
            return;
        }
        final var deploymentPolicyToken = getDeploymentPolicyToken();
        if (deploymentPolicyToken.isEmpty()) {
            log.info("No deployment policy token available, not attempting deployment package processing");
            isDeploying = false;
            return;
        }
        final var deploymentPackage = retrieveDeploymentPackage(deploymentUrl.get(), deploymentPolicyToken.get());
        // An empty result means either a 410 or a failed fetch for which a retry is already
        // scheduled. In both cases the stored password, registration key and script results are
        // cleared, so none from an earlier package linger.
        if (deploymentPackage.isEmpty()) {
            clearDeploymentPackageConfiguration();
        }
        deploymentPackage.ifPresent(this::processDeploymentPackageAndMaybeRetry);
    }

    /**
     * Reads the initial deployment parameters (from the properties file or the startup arguments) and stores the
     * provided values.
     */
    private Map<String, String> persistInitialParameters() {
        final var initialParameters = retrieveInitialParameters();
        log.debug("Startup arguments available: {}", initialParameters);

        if (initialParameters.isEmpty()) {
            deploymentPropertiesFile.deleteFile();
            return initialParameters;
        }

        final var deploymentPolicyToken = initialParameters.get(DEPLOYMENT_POLICY_TOKEN_ARG_NAME);
        if (StringUtils.isNotBlank(deploymentPolicyToken)) {
            log.debug("Deployment policy token provided");
            universalStorageService.setPropertyString(DEPLOYMENT_POLICY_TOKEN_PROPERTY_NAME, deploymentPolicyToken);
        }

        final ServiceConfig serviceConfig = serviceConfigService.getConfig();
        final var proxyUrl = initialParameters.get(PROXY_URL_ARG_NAME);
        if (proxyUrl != null) {
            // NOTE Arg exists means they have decided - do our part by setting the property to a supplied URL
            // (if nonblank) and turn proxy on if necessary.
            log.debug("Proxy url provided: {}", proxyUrl);
            serviceConfig.servicePeer.useProxy.setValue(true);
            // Example: a PROXY_URL that is present but blank turns the proxy on and keeps whatever
            // PAC URL is already configured.
            if (StringUtils.isNotBlank(proxyUrl)) {
                serviceConfig.servicePeer.remotePACFileUrl.setValue(proxyUrl);
            }
        } else if (StringUtils.isBlank(serviceConfig.servicePeer.remotePACFileUrl.getValue())) {
            // NOTE Arg does not exist
            log.debug("{} was neither provided nor restored, disable proxy", PROXY_URL_ARG_NAME);
            serviceConfig.servicePeer.useProxy.setValue(false);
        }
        // The config is saved whether or not any proxy setting changed.
        serviceConfigService.saveConfig();

        final String deploymentUrl = initialParameters.get(DEPLOYMENT_URL_ARG_NAME);
        if (StringUtils.isNotBlank(deploymentUrl)) {
            log.debug("Deployment url provided: {}", deploymentUrl);
            universalStorageService.setPropertyString(DEPLOYMENT_URL_PROPERTY_NAME, deploymentUrl);
        }

        final var sslFingerprintsWhitelist = initialParameters.get(SSL_WHITELIST_ARG_NAME);
        if (StringUtils.isNotBlank(sslFingerprintsWhitelist)) {
            log.debug("Whitelisted SSL SHA-1 fingerprints provided: {}", sslFingerprintsWhitelist);
            universalStorageService.setPropertyString(SSL_WHITELIST_PROPERTY_NAME, sslFingerprintsWhitelist);
        }

        final var authoritySelectorApiUrl = initialParameters.get(AUTHORITY_SELECTOR_API_URL_ARG_NAME);
        if (StringUtils.isNotBlank(authoritySelectorApiUrl)) {
            log.info("AuthoritySelector:: Saving authority selector api url found in deployment properties: {}",
                     authoritySelectorApiUrl
            );
            universalStorageService.setPropertyString(AUTHORITY_SELECTOR_API_URL_PROPERTY_NAME, authoritySelectorApiUrl);
        }

        if (StringUtils.isNotBlank(deploymentPolicyToken)) {
            // If we have a token, we definitely want to delete the file.
            deploymentPropertiesFile.deleteFile();
        }
        return initialParameters;
    }

    private Map<String, String> retrieveInitialParameters() {
        final var paramsBuilder = ImmutableMap.<String, String>builder();

        // From the params file
        final var fileProperties = deploymentPropertiesFile.getProperties();
        // The file wins outright. Command-line arguments are used only when the file yields no
        // properties, and the two sources are never merged.
        if (!fileProperties.isEmpty()) {
            paramsBuilder.putAll(Maps.fromProperties(fileProperties));
        } else {
            // From command line arguments.
            paramsBuilder.putAll(retrieveInitialParametersFromCommandLineArguments());
        }

        return paramsBuilder.build();
    }

    private Map<String, String> retrieveInitialParametersFromCommandLineArguments() {
        final var initialParameters = serviceArguments.getParsedStartupArguments();
        if (!initialParameters.isEmpty()) {
            log.info("Reading deployment properties from command line arguments.");
        } else {
            log.debug("Skip reading deployment properties, no startup arguments.");
        }
        return initialParameters;
    }

    /**
     * A retry reschedules the whole retrieval, so the package is fetched from the server again
     * rather than reprocessed from memory. A no-retry result is final: the token and URL are
     * deleted and isDeploying is cleared.
     */
    private void processDeploymentPackageAndMaybeRetry(final DeploymentPackage deploymentPackage) {
        final boolean tryAgain = processDeploymentPackage(deploymentPackage);
        if (tryAgain) {
            log.info("Deployment package processing attempted. Will check its results in {} {}, and possibly try again then.",
                     Props.PACKAGE_PROCESSING_RETRY_PERIOD.getValue(),
                     Props.PACKAGE_PROCESSING_RETRY_PERIOD.getDefinedUnit().name().toLowerCase()
            );
            scheduledExecutorService.schedule(
                    this::retrieveAndProcessDeploymentPackage,
                    Props.PACKAGE_PROCESSING_RETRY_PERIOD.getValue(),
                    Props.PACKAGE_PROCESSING_RETRY_PERIOD.getDefinedUnit()
            );
        } else {
            // This is the end of the road, stop further processing of the deployment package.
            deleteTemporaryDeploymentProperties();
            isDeploying = false;
        }
    }

    /**
     * @return true if processing should be attempted again later
     */
    private boolean processDeploymentPackage(final DeploymentPackage deploymentPackage) {
        final boolean RETRY = true;
        final boolean DONT_RETRY = false;
        try {
            if (deploymentPackage.getDeploymentPolicy() == null) {
                log.info("The deployment policy within the deployment package was unexpectedly not present, skipping for now (retry)");
                return RETRY;
            }

            applyDeploymentPackageProperties(deploymentPackage);

            detectUser(deploymentPackage.getDeploymentPolicy());

            if (!deploymentPackage.getDeploymentPolicy().isAutoRegister()) {
                log.trace("Not attempting auto registration, per the deployment policy (no retry)");
                return DONT_RETRY;
            }

            // Auto-register synchronously.
            authorizerService.autoRegister();
        } catch (final ScriptExecutionException e) {
            // Treated as transient; the properties already applied stay in place until the next
            // pass.
            return RETRY;
        } catch (final EnvironmentDoesNotSupportUserScriptExecution e) {
            // The package properties were applied before the script ran, and they stay in the
            // config.
            log.infoWithDebugStack("Current OS doesn't support script execution, will not proceed to attempt auto registration (no retry); {}", e, e.getMessage());
            return DONT_RETRY;
        } catch (final Exception e) {
            log.warn("Unable to process deployment package (retry)", e);
        }
        // Reached after a caught general exception and also after autoRegister returns normally.
        // In the second case, the next pass ends at the everAuthenticated check once registration
        // has been recorded.
        return RETRY;
    }

    private void detectUser(final DeploymentPackage.DeploymentPolicy deploymentPolicy) {
        // Clearing first means a script that yields no result leaves userHome empty and unlocked,
        // rather than keeping values from an earlier run.
        clearUserScriptExecutionResultConfiguration();
        final var mac = deploymentPolicy.getMacUserScript().orElse(null);
        final var win = deploymentPolicy.getWindowsUserScript().orElse(null);
        final var linux = deploymentPolicy.getLinuxUserScript().orElse(null);
        // Any script the policy does not provide is passed as null.
        final var userInfo = userScriptExecutor.execute(mac, win, linux);
        userInfo.ifPresent(this::applyUserScriptExecutionResultConfiguration);
    }

    /**
     * Applies the properties from the deployment policy and certain other properties into the settings and model
     * objects.
     */
    private void applyDeploymentPackageProperties(final DeploymentPackage deploymentPackage) {
        final DeploymentPackage.DeploymentPolicy deploymentPolicy = deploymentPackage.getDeploymentPolicy();
        final X509PublicKey x509PublicKey = deploymentPackage.getPublicTransportKeyAsX509PublicKey();

        final ServiceConfig serviceConfig = serviceConfigService.getConfig();
        final AuthorityLocation authorityLocation = getAuthorityLocation(serviceConfig);
        authorityLocation.setAddress(deploymentPackage.getPrimaryAddress());
        authorityLocation.setSecondaryAddress(deploymentPackage.getSecondaryAddress());
        authorityLocation.setTransportPublicKey(x509PublicKey);
        authorityLocation.setRegistrationKey(deploymentPolicy.getRegistrationKey());
        if (deploymentPolicy.isAutoRegister()) {
            // AutoRegistration is a special case: there is a credential, but it's not known up front and so we defer
            // it.
            authorityLocation.setPassword("${deferred}");
        } else {
            authorityLocation.setPassword(null);
        }
        serviceConfigService.saveConfig();
        log.info("Applied deployment package to AuthorityLocation in config", authorityLocation);

        // Requires the model to already hold a private authority, unlike the config side, which
        // getAuthorityLocation creates on demand.
        final Computer authorityComputer = serviceModel.getSocialNetworkModel().getPrivateAuthority();
        authorityComputer.setAddress(deploymentPackage.getPrimaryAddress());
        authorityComputer.setPublicAddress(deploymentPackage.getSecondaryAddress());
        authorityComputer.setTransportPublicKey(x509PublicKey);
        serviceModel.save();
        log.info("Applied deployment package to authority in model", authorityComputer);

        // Observers are notified only after the model is saved.
        serviceModel.getSocialNetworkModel().notifyObservers();
    }

    /**
     * Clears the properties that apply to the deployment package only. This is done when no deployment package could
     * be retrieved.
     */
    private void clearDeploymentPackageConfiguration() {
        final var serviceConfig = serviceConfigService.getConfig();
        final var authorityLocation = getAuthorityLocation(serviceConfig);
        authorityLocation.setPassword(null);
        authorityLocation.setRegistrationKey(null);
        // Also clear the script results.
        clearUserScriptExecutionResultConfiguration();
        serviceConfigService.saveConfig();
    }

    /**
     * The username is saved to the model and the home directory to the config, where it stays
     * locked until clearUserScriptExecutionResultConfiguration unlocks it. A non-blank org
     * registration key replaces the one from the deployment policy; a blank or missing one leaves
     * it unchanged.
     */
    private void applyUserScriptExecutionResultConfiguration(final UserScriptExecutionResults results) {
        final var serviceConfig = serviceConfigService.getConfig();
        final var authorityLocation = getAuthorityLocation(serviceConfig);

        log.info("Username discovered from running user script: {}", results.getUsername());
        serviceModel.getSocialNetworkModel().getMyUser().setUsername(results.getUsername());
        serviceModel.save();

        // getAbsolutePath resolves a relative script path against the process working directory,
        // so the stored value is always absolute.
        final var discoveredUserHome = results.getUserHomeDirectory().toFile().getAbsolutePath();
        log.info("User home directory discovered from running user script: {}", discoveredUserHome);
        serviceConfig.userHome.setValue(discoveredUserHome);
        serviceConfig.userHome.setLocked(true);
        log.info("SET user home to {} and locked", discoveredUserHome);

        results.getOrgRegKey().ifPresent(key -> {
            log.info("Org reg key discovered from running user script");
            authorityLocation.setRegistrationKey(key);
        });
        serviceConfigService.saveConfig();
    }

    private void clearUserScriptExecutionResultConfiguration() {
        // Leaves userHome null and unlocked, which is the state
        // applyUserScriptExecutionResultConfiguration starts from.
        final var serviceConfig = serviceConfigService.getConfig();
        serviceConfig.userHome.setLocked(false);
        serviceConfig.userHome.setValue(null);
        // We don't have any model info, so we can only skip over it
        serviceConfigService.saveConfig();
    }

    private AuthorityLocation getAuthorityLocation(final ServiceConfig serviceConfig) {
        // Creates and attaches an empty AuthorityLocation when none is configured, so callers can
        // always set fields on the result. The new object is persisted only when the caller saves
        // the config.
        var authorityLocation = serviceConfig.servicePeer.authority.getValue();
        if (authorityLocation == null) {
            authorityLocation = new AuthorityLocation();
            serviceConfig.servicePeer.authority.setValue(authorityLocation);
        }
        return authorityLocation;
    }

    private Optional<String> getDeploymentUrl() {
        return universalStorageService.getPropertyString(DEPLOYMENT_URL_PROPERTY_NAME);
    }

    private Optional<String> getDeploymentPolicyToken() {
        return universalStorageService.getPropertyString(DEPLOYMENT_POLICY_TOKEN_PROPERTY_NAME);
    }

    /**
     * Only the token and URL are removed; the SSL whitelist and authority-selector URL stored at
     * startup stay.
     */
    private void deleteTemporaryDeploymentProperties() {
        log.info("Deleting the deployment policy token; deployment processing complete");
        universalStorageService.removeProperty(DEPLOYMENT_POLICY_TOKEN_PROPERTY_NAME);
        universalStorageService.removeProperty(DEPLOYMENT_URL_PROPERTY_NAME);
    }

    /**
     * Issues a GET for deploymentPackage under the /api/v3 prefix of the HTTPS-forced URL, with
     * the token as a path parameter and without default basic auth. A 200 returns the package, and
     * a 410 ends deployment for good without a retry. Any other status, or a
     * RequestFailedException, falls through to schedule another full pass and returns empty.
     */
    private Optional<DeploymentPackage> retrieveDeploymentPackage(final String deploymentUrl,
            final String deploymentPolicyToken) {
        final String httpsUrl = forceHttps(deploymentUrl);
        log.info("Retrieving deployment package from {}", httpsUrl);
        IRestRequester authorityApi = restRequesterFactory.newBuilder()
                .urlPrefix(httpsUrl)
                .apiPrefix("/api/v3")
                .skipDefaultBasicAuth()
                .build();
        try {
            IRestResponse response = authorityApi.get("deploymentPackage")
                    .pathParameter(deploymentPolicyToken)
                    .execute();
            if (response.getStatus() == 200) {
                final var deploymentPackage = response.getData(DeploymentPackage.class);
                log.info("Successfully retrieved deployment package from {}; {}", deploymentUrl, deploymentPackage);
                return Optional.of(deploymentPackage);
            } else if (response.getStatus() == 410) {
                // The server has told us that we should not try again.
                log.info("The server requested that we stop contacting it for deployment processing; stopping");
                deleteTemporaryDeploymentProperties();
                isDeploying = false;
                return Optional.empty();
            } else {
                log.warn("Unable to retrieve deployment policy from {}; response {} {}", httpsUrl, response.getStatus(), response.getBody());
            }
        } catch (RequestFailedException e) {
            final String reasons = getCausedBysForLogging(e);
            log.warnWithDebugStack("Unable to make request to {}; {}", e, httpsUrl, reasons);
        }
        // If we fail for any reason other than we got a valid response from the server
        final int tryAgainPeriodInMinutes = Props.PACKAGE_GET_RETRY_PERIOD.getValueAsInt(TimeUnit.MINUTES);
        log.info("Will try to get the deployment package again in {} minutes", tryAgainPeriodInMinutes);
        scheduledExecutorService.schedule(this::retrieveAndProcessDeploymentPackage, tryAgainPeriodInMinutes,
                TimeUnit.MINUTES
        );
        return Optional.empty();
    }

    private static String getCausedBysForLogging(final Throwable throwable) {
        // Example: a RequestFailedException whose cause is an IOException yields both toString
        // results on one line, outer first, separated by ", Caused by: ".
        return Throwables.getCausalChain(throwable)
                .stream()
                .map(Throwable::toString)
                .collect(Collectors.joining(", Caused by: "));
    }

    private String forceHttps(final String url) {
        // If it starts with https, it's good. Otherwise we need to add https before it. Note that httpsomething should
        // not be ok.
        if (url.toLowerCase().startsWith("https://")) {
            return url;
        }
        if (url.contains("://")) {
            final String[] parts = url.split("://", 2);
            return "https://" + parts[1];
        } else {
            // No protocol given; prepend https://
            return "https://" + url;
        }
    }

}
