package com.renrilin.service.clientcustomization;

import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.UIService;
import com.renrilin.licensedfeature.LicensedFeature;
import com.renrilin.licensedfeature.LicensedFeatureService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.clientmanagement.clientcustomization.ClientCustomizationConstants;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.EndpointAuthenticationFailedException;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.auth.AccessTokenService;
import com.renrilin.service.clientcustomization.rest.ExtendedCustomizationResponse;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.lorbetec.service.settings.SettingValue;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the post-login client customizations (latest version).
 * <p>
 * The main entry point for updates is
 * {@link CustomizationAuthorizedService#handleClientCustomizationTemplateUpdate(SettingsUpdateNotification)}, which is
 * called by the event bus when the stored settings are updated.
 * <p>
 * The client stores the setting DEVICE_CUSTOMIZATION_TEMPLATE_VERSION. When it is updated, its version number is compared
 * with the stored template's version and license state; if either differs, the new template is retrieved from the server
 * and stored in local storage. When the setting is removed and its version matches the stored template, the stored
 * customizations are removed.
 */
@AuthScope
public class CustomizationAuthorizedService extends AbstractIdleService implements IAuthorizedService {
    private static final Logger log = LoggerFactory.getLogger(CustomizationAuthorizedService.class, "ClientCustomization:: ");
    private static final String API_RESOURCE_PATH = "/api/v3";

    @Inject
    private IRestRequesterBuilderFactory restRequesterFactory;

    @Inject
    private ISettingsManager settingsMgr;

    @Inject
    private IServiceConfig serviceConfig;

    @Inject
    private UIService ui;

    @Inject
    private IClientRuntime runtime;

    @Inject
    private EventBus eventBus;

    @Inject
    private IdentityInfo identityInfo;

    @Inject
    private CustomizationRepository customizationRepository;

    @Inject
    private LicensedFeatureService licensedFeatureService;

    @Inject
    private IServiceModel serviceModel;

    @Inject
    private AccessTokenService accessTokenService;

    /**
     * An empty Optional here means nothing is loaded. Every getTemplateFromCacheOrStorage call
     * then rereads storage until a template is found.
     */
    private volatile Optional<CustomizationTemplate> cachedCustomizationTemplate = Optional.empty();

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();
        // Registration is what lets handleClientCustomizationTemplateUpdate receive settings
        // events. Unregistering in shutDown stops them.
        eventBus.register(this);
        log.info("STARTED Authorized Customization Service (ACS) in {}", sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();
        eventBus.unregister(this);
        log.info("STOPPED Authorized Customization Service (ACS) in {}", sw);
    }

    public Optional<ExtendedCustomizationResponse> getPostLoginCustomizationResponse() {
        return getPostLoginCustomizations().map(ExtendedCustomizationResponse::new);
    }

    /**
     * Without the version setting, nothing is fetched or read. Otherwise a server fetch may
     * happen, but the result always comes from cache or storage. If the fetch fails, the
     * previously stored template is still returned.
     */
    public synchronized Optional<CustomizationTemplate> getPostLoginCustomizations() {
        final Long foundVersion = getCurrentVersionFromSettingManager();
        if (foundVersion == null) {
            log.debug("Unable to find value for the setting: DEVICE_CUSTOMIZATION_TEMPLATE_VERSION. Without a version number, no customization template can be retrieved. Returning empty template.");
            return Optional.empty();
        }

        updateCustomizationTemplate(foundVersion);
        return getTemplateFromCacheOrStorage();
    }

    /**
     * Method to handle updates to the DEVICE_CUSTOMIZATION_TEMPLATE_VERSION setting.
     * The version number is retrieved and compared to the new template's version, if not the same, the new
     * template is retrieved and stored in local storage via the universal storage service.
     */
    @Subscribe
    public void handleClientCustomizationTemplateUpdate(SettingsUpdateNotification event) {
        // Server retrieval needs an access token, so events are ignored until the client is
        // authenticated.
        if (!serviceModel.isAuthenticated()) {
            log.debug("Received a SettingsUpdateNotification event but the client is unauthenticated; not handling customization template changes.");
            return;
        }

        // Delete check.
        final SettingValue templateDeleteVersionSetting = event.getRemovedGeneralSettingForKey(ClientCustomizationConstants.Setting.DEVICE_CUSTOMIZATION_TEMPLATE_VERSION);
        // Update check.
        final SettingValue templateUpdateVersionSetting = event.getUpdatedGeneralSettingForKey(ClientCustomizationConstants.Setting.DEVICE_CUSTOMIZATION_TEMPLATE_VERSION);

        // Delete flow.
        if (templateDeleteVersionSetting != null) {
            log.debug("Detected client customization setting deletion... deleted setting: {}", templateDeleteVersionSetting);
            if (StringUtils.isNotBlank(templateDeleteVersionSetting.getValue())) {
                final long versionToDelete = ClientCustomizationConstants.Setting.DEVICE_CUSTOMIZATION_TEMPLATE_VERSION.getValue(templateDeleteVersionSetting.getValue());
                // If the version to delete is the current one in storage, go ahead and delete it from storage.
                if (isTemplateInStorageTheSameVersion(versionToDelete)) {
                    customizationRepository.remove();
                    // Reloads the cache from the now-empty storage. Without this, the in-memory
                    // copy would keep serving the deleted template.
                    cacheCustomizationsFromStorage();
                    sendCustomizationWebsocketUpdate();
                    log.info("The clientCustomizationTemplate version {} has been deleted.", versionToDelete);
                } else {
                    log.debug("Unable to delete template. The clientCustomizationTemplate version {} is not in localStorage.", versionToDelete);
                }
            } else {
                // If this happens, the value for the setting is "" (blank), and we need to find out why.
                log.debug("A client customization setting deletion was detected, but the value was blank! setting: {}", templateDeleteVersionSetting);
            }
        }

        // Update flow.
        if (templateUpdateVersionSetting != null) {
            log.debug("Detected client customization setting update... new setting: {}", templateUpdateVersionSetting);
            if (StringUtils.isNotBlank(templateUpdateVersionSetting.getValue())) {
                updateCustomizationTemplate(Long.parseLong(templateUpdateVersionSetting.getValue()));
                log.debug("The updated template has been successfully retrieved from the server. Template version retrieved = {}", templateUpdateVersionSetting.getValue());
                // The message carries whatever is now in cache or storage, whether or not a new
                // template was fetched.
                sendCustomizationWebsocketUpdate();
            } else {
                // If this happens, the value for the setting is "" (blank), and we need to find out why.
                log.warn("ClientCustomizationTemplateVersion setting value was blank. {}", templateUpdateVersionSetting);
            }
        }
    }

    private void sendCustomizationWebsocketUpdate() {
        final ClientCustomizationUpdatedMessage msg = new ClientCustomizationUpdatedMessage(getTemplateFromCacheOrStorage());
        ui.send(msg);
    }

    /**
     * Fetches when nothing is stored, or the stored version differs, or the stored license flag
     * differs from the current license. Example: stored version 5 licensed, setting 5, client now
     * unlicensed means a fetch. Returns empty both when no fetch was needed and when it failed.
     */
    Optional<CustomizationTemplate> updateCustomizationTemplate(final long newTemplateVersion) {
        final boolean templateFromStorageHasSameVersionNumber = isTemplateInStorageTheSameVersion(newTemplateVersion);
        // Determine if the license state has changed between what we have in storage and the client's current license state.
        final boolean licenseFromStorageIsSameAsClientLicenseState = isLicenseFromStorageTheSameAsClientLicenseState();
        // If either/both of these changed, retrieve the template from the server.
        if (!(templateFromStorageHasSameVersionNumber && licenseFromStorageIsSameAsClientLicenseState)) {
            log.debug("The template version or license has changed, starting work to retrieve an updated version of the template. hasVersionChanged: {}, hasLicenseChanged: {}", templateFromStorageHasSameVersionNumber, licenseFromStorageIsSameAsClientLicenseState);
            return retrieveCustomizationTemplateFromServerAndUpdateCache(newTemplateVersion);
        }
        log.debug("The template version and license state has not changed, there is no new template to retrieve");
        return Optional.empty();
    }

    /**
     * False when nothing is stored, so the first check always leads to a fetch.
     */
    private boolean isTemplateInStorageTheSameVersion(long newVersion) {
        final Optional<CustomizationTemplate> templateFromStorage = getTemplateFromCacheOrStorage();
        if (templateFromStorage.isPresent()) {
            final long oldVersion = templateFromStorage.get().getVersion();
            return newVersion == oldVersion;
        }
        return false;
    }

    private boolean isLicenseFromStorageTheSameAsClientLicenseState() {
        final Optional<CustomizationTemplate> templateFromStorage = getTemplateFromCacheOrStorage();
        if (templateFromStorage.isPresent()) {
            final boolean customizationFromStorageLicenseState = templateFromStorage.get().isLicensed();
            final boolean isClientLicensed = licensedFeatureService.isLicensed(LicensedFeature.UI_CUSTOMIZATIONS);
            return customizationFromStorageLicenseState == isClientLicensed;
        }
        // If for some reason there isn't a value in storage or it's empty, return false.
        return false;
    }

    /**
     * Any exception, including a missing access token, is logged and becomes empty. Storage and
     * cache are then left unchanged.
     */
    Optional<CustomizationTemplate> retrieveCustomizationTemplateFromServerAndUpdateCache(long version) {
        log.debug("Retrieving client customization template from server. templateVersion = {}", version);
        try {
            Optional<CustomizationTemplate> template = getTemplateFromServer(version);
            if (template.isPresent()) {
                // If successful, set the new template and version in the data store.
                log.info("Successfully retrieved updated client customization template version: {}. Template = {}", version, template);
                // if there is not a current homeMessage then use "" as current value.
                final String homeMessageFromStorage = getTemplateFromStorage().isPresent() ? getTemplateFromStorage().get().getHomeMessage() : StringUtils.EMPTY;
                resetHomeMessageFlagIfMessageChanged(homeMessageFromStorage, template.get().getHomeMessage());
                final boolean isClientLicensed = licensedFeatureService.isLicensed(LicensedFeature.UI_CUSTOMIZATIONS);
                // Stores the client's current license state, not the server's. Later license
                // comparisons therefore detect a licensing change.
                template.get().setLicensed(isClientLicensed);
                log.debug("Storing new customization template version in universalStorageService. Template: {}", template);
                customizationRepository.set(template.get());
                // When every content field is blank, the repository stores nothing. The cache
                // still holds this template until it is next reloaded from storage.
                resetCachedResponse(template);
            }
            return template;
        } catch (Exception e) {
            log.infoWithDebugStack("A problem has occurred: Failed to retrieve updated template version = {} from the server. ", e, version);
            return Optional.empty();
        }
    }

    /**
     * Resets the flag through HomeMessageDontShowAgainCmd(false) only when both messages are
     * non-blank and differ. A message appearing where there was none, or being removed, leaves it
     * unchanged.
     */
    private void resetHomeMessageFlagIfMessageChanged(final String oldMessage, final String newMessage) {
        if (StringUtils.isNotBlank(oldMessage) && StringUtils.isNotBlank(newMessage)) {
            if (!oldMessage.equals(newMessage)) {
                // If the message has changed, reset displayHomeMessage flag
                log.debug("The customization template's homeMessage has changed. Resetting displayHomeMessage flag.");
                runtime.run(new HomeMessageDontShowAgainCmd(false));
            }
        }
    }

    Optional<CustomizationTemplate> getTemplateFromCacheOrStorage() {
        if (getTemplateFromCache().isPresent()) {
            log.debug("Data found in memory");
            return getTemplateFromCache();
        }
        cacheCustomizationsFromStorage();
        return getTemplateFromCache();
    }

    private synchronized Optional<CustomizationTemplate> getTemplateFromCache() {
        return this.cachedCustomizationTemplate;
    }

    private Optional<CustomizationTemplate> getTemplateFromStorage() {
        return customizationRepository.get();
    }

    private void cacheCustomizationsFromStorage() {
        log.debug("getting CustomizationsFromStorage");
        resetCachedResponse(getTemplateFromStorage());
    }

    private synchronized void resetCachedResponse(Optional<CustomizationTemplate> template) {
        log.debug("Resetting cached customizationTemplate. template = {}", template.toString());
        this.cachedCustomizationTemplate = template;
    }

    String getServerApiUrl() {
        final String serverUrlFromSetting = settingsMgr.getGeneralSetting(ClientCustomizationConstants.Setting.DEVICE_CUSTOMIZATIONS_URL);
        // A configured URL is used as is. Otherwise the website host gets "/api/v3" appended; for
        // a host value H the result is "H/api/v3".
        return Objects.requireNonNullElseGet(serverUrlFromSetting, () -> getWebsiteHost() + API_RESOURCE_PATH);
    }

    /**
     * Null when the setting is absent. getPostLoginCustomizations then returns empty.
     */
    Long getCurrentVersionFromSettingManager() {
        return settingsMgr.getGeneralSetting(ClientCustomizationConstants.Setting.DEVICE_CUSTOMIZATION_TEMPLATE_VERSION);
    }

    String getWebsiteHost() {
        return serviceConfig.getConfig().servicePeer.centralConfig.websiteHost.getValue();
    }

    protected Optional<CustomizationTemplate> getTemplateFromServer(long version) {
        // A missing token throws here. retrieveCustomizationTemplateFromServerAndUpdateCache turns
        // that into an empty result.
        final String accessToken = accessTokenService.getAccessToken().orElseThrow(() -> new EndpointAuthenticationFailedException("Unable to get customizations, missing access token."));
        final PostLoginCustomizationTemplateRetriever dataService = new PostLoginCustomizationTemplateRetriever(restRequesterFactory, getServerApiUrl(), CustomizationTemplate.class, accessToken, version);
        return dataService.get();
    }
}
