/*
 * Keeps an OAuth client-credentials access token for this agent in authorized storage and renews
 * it before it expires. The schedule runs at once and then every 5 minutes, calling
 * ensureAccessToken, which refreshes when no token is stored or the stored expiration falls within
 * the configured lead time. refreshAccessToken posts to the authority's token endpoint with Basic
 * credentials built from the device GUID and login key. It stores the returned token with an
 * absolute expiration time and reconnects all storage nodes once the new token is usable. startUp
 * registers on the system event bus and waits a bounded time for storage; shutDown unregisters.
 */
package com.renrilin.service.auth;

import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.ServiceTimeoutConfig;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.messaging.network.NetworkLayerSetting;
import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.rest.requester.RequestFailedException;
import com.renrilin.rest.requester.RestRequesterBuilder;
import com.renrilin.service.AuthScope;
import com.renrilin.service.EndpointAuthenticationFailedException;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.setting.LongSetting;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.Time;
import com.lorbetec.service.model.KeyStorage;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@AuthScope
public class AccessTokenService extends AbstractScheduledService implements IAuthorizedService {

    /**
     * Renewal lead time in minutes, default 240. ensureAccessToken multiplies it by 60000, so 240
     * becomes 14,400,000 ms, and a token is renewed once it has four hours or less left.
     */
    public static final LongSetting ACCESS_TOKEN_EXPIRATION_MINUTES = new LongSetting("device_accessToken_expirationMinutes", 240l);

    private static final Logger log = LoggerFactory.getLogger(AccessTokenService.class, "ACCESS_TOKEN:: ");

    private final static String GRANT_TYPE = "grant_type";
    private final static String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";

    private final static String API_PREFIX = "/api/v3";
    private final static String API_TARGET = "oauth/token";

    private final static String AGENT_PREFIX = "agent-";

    /**
     * Stops a second refresh from starting while one is in progress; it is claimed before the
     * request and cleared in the finally block whatever the outcome.
     */
    private final AtomicBoolean requestPending = new AtomicBoolean(false);

    private static final String ACCESS_TOKEN_KEY = "accessToken";
    /**
     * Stored as an absolute time on the same millisecond clock as Time.getNowInMillis, not as a
     * duration.
     */
    private static final String ACCESS_TOKEN_EXPIRATION_KEY = "accessTokenExpiration";

    @Inject private PeerService peerService;
    @Inject private AuthorizedStorageService authorizedStorageService;
    @Inject private IdentityInfo identityInfo;
    @Inject private ServiceConfigService config;
    @Inject private ISettingsManager settingsManager;
    @Inject private IMessagingSettingProvider messagingSettingProvider;
    @Inject private KeyStorage keyStorage;
    @Inject private IRestRequesterBuilderFactory restRequesterFactory;
    @Inject private EventBus systemEventBus;

    @Override
    protected void runOneIteration() {
        log.debug("Ensuring access token at scheduled interval.");
        ensureAccessToken();
    }

    @Override
    protected void startUp() {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();
        systemEventBus.register(this);

        long waitInMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
        try {
            log.debug("Waiting {}ms for authorized services", waitInMs);
            // A timeout is only logged: startup completes and the schedule begins even if storage
            // is not yet running.
            authorizedStorageService.awaitRunning(waitInMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ignored) {
            log.warn("Timeout waiting for {}, waited {}ms", authorizedStorageService.getClass().getSimpleName(),
                    waitInMs);
        }

        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();
        systemEventBus.unregister(this);
        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @NotNull
    @Override
    protected Scheduler scheduler() {
        // Zero initial delay makes the first check run as soon as the service starts, then every 5
        // minutes.
        return Scheduler.newFixedRateSchedule(0, 5, TimeUnit.MINUTES);
    }

    private void ensureAccessToken() {
        // With the default of 240 minutes, a token expiring in 3 hours triggers a refresh, while
        // one expiring in 5 hours does not.
        if (willTokenExpireIn(
                (Long) settingsManager.getGeneralSetting((SettingDefinition) ACCESS_TOKEN_EXPIRATION_MINUTES) * 60000l)) {
            log.debug("Access token will be expiring soon, requesting a new one.");
            refreshAccessToken();
        } else {
            log.debug("Valid access token found in ADB. No request necessary.");
        }
    }

    /**
     * Synchronized on the instance, as are getAccessToken, getEnsuredAccessToken, saveAccessToken
     * and willTokenExpireIn, so scheduled and external calls are serialized; the nested calls
     * reenter the same monitor.
     */
    public synchronized void refreshAccessToken() {
        String authorityAddress = config.getConfig().servicePeer.centralConfig.websiteHost.getValue();

        // Returns before the pending flag is touched, so this early exit cannot leave the flag
        // set.
        if (StringUtils.isBlank(authorityAddress)) {
            log.debug("Access token request can not be completed yet, authority address unknown.");
            return;
        }

        // compareAndSet tests and claims the flag in one atomic step.
        if (!requestPending.compareAndSet(false, true)) {
            log.debug("Access token request already in progress, skipping request.");
            return;
        }

        try {
            RestRequesterBuilder restRequesterBuilder = restRequesterFactory.newBuilder();
            restRequesterBuilder
                    .urlPrefix(authorityAddress)
                    .apiPrefix(API_PREFIX)
                    .skipDefaultBasicAuth();

            // true is passed as the fallback, so certificate validation stays strict unless the
            // setting explicitly turns it off.
            if (!messagingSettingProvider.fetchBooleanSetting(NetworkLayerSetting.SABRE_CLIENT_STRICT_CERTIFICATE_VALIDATION, true)) {
                log.debug("Strict validation is disabled, making request without SSL validation.");
                restRequesterBuilder.allowSelfSignedCerts();
            }

            IRestRequester authorityApi = restRequesterBuilder.build();

            log.info("Requesting access token from authority:  {}", authorityAddress);
            IRestResponse response = authorityApi
                    .post(API_TARGET)
                    .header("Authorization", getRequestHeader())
                    .queryParameter(GRANT_TYPE, GRANT_TYPE_CLIENT_CREDENTIALS)
                    .execute();

            // Only status 200 stores a token; any other status is logged and the stored token and
            // expiration stay as they were.
            if (response.getStatus() == 200) {
                saveAccessToken(response.getBody());
                log.info("Access token retrieved and stored successfully.");

                // willTokenExpireIn(0) is false only when the saved expiration lies in the future
                // and a token can be read back, so an expires_in of 0 stores the token but skips
                // the reconnect.
                if (!willTokenExpireIn(0)) {
                    // Reconnect the storage nodes so they use the new access token
                    log.info("New access token has been retrieved. Reconnecting all storage nodes.");
                    peerService.connectAll();
                }

            } else {
                log.error("Request status not 200, request failed: {}", response.getStatus());
            }
        } catch (RequestFailedException e) {
            // Each handled failure is logged and swallowed, so the caller sees no error and the
            // previous token stays in storage.
            log.error("Could not complete call to authority. Reasons for failure: {}", e.getMessage());
        } catch (EndpointAuthenticationFailedException e) {
            log.error("Error creating access token request: {}", e.getMessage());
        } catch (JsonSyntaxException e) {
            log.error("Error saving access token, could not parse response. {}", e.getMessage());
        } finally {
            // Cleared even when an exception outside the three caught types escapes; otherwise
            // every later refresh would be skipped.
            requestPending.set(false);
        }
    }

    /**
     * Returns whatever is stored, even if it has expired; getEnsuredAccessToken renews first.
     */
    public synchronized Optional<String> getAccessToken() {
        return authorizedStorageService.getPropertyString(ACCESS_TOKEN_KEY);
    }

    /**
     * Runs the same check as the scheduler before reading, so this call can block on a network
     * request to the authority.
     */
    public synchronized Optional<String> getEnsuredAccessToken() {
        ensureAccessToken();
        return getAccessToken();
    }

    private synchronized void saveAccessToken(String accessTokenJson) throws JsonSyntaxException {
        // expires_in is read in seconds and turned into an absolute time: with expires_in 3600 and
        // now at 1,000,000 ms, the stored expiration is 4,600,000. Both fields are read before
        // storage is written, so an exception here leaves the old token and expiration in place.
        int expirationFromNowInSeconds = JsonParser.parseString(accessTokenJson).getAsJsonObject().get("expires_in").getAsInt();
        long expirationDate = Time.getNowInMillis() + TimeUnit.MILLISECONDS.convert(expirationFromNowInSeconds,
                TimeUnit.SECONDS);
        String accessToken = JsonParser.parseString(accessTokenJson).getAsJsonObject().get("access_token").getAsString();

        authorizedStorageService.setPropertyString(ACCESS_TOKEN_KEY, accessToken);
        authorizedStorageService.setPropertyLong(ACCESS_TOKEN_EXPIRATION_KEY, expirationDate);
    }

    /**
     * Clamps a negative input to 0. Returns true when no expiration is stored, when the expiration
     * is at or before now plus the threshold, or when no token string is stored; an expiration 10
     * minutes ahead with a 240-minute threshold returns true.
     */
    private synchronized boolean willTokenExpireIn(long futureMs) {
        long threshold = (futureMs < 0) ? 0 : futureMs;

        return authorizedStorageService
                .getPropertyLong(ACCESS_TOKEN_EXPIRATION_KEY)
                .map(expiration -> expiration <= Time.getNowInMillis() + threshold || getAccessToken().isEmpty())
                .orElse(true);
    }

    private String getRequestHeader() {
        return "Basic " + getEncodedRequestCredentials();
    }

    /**
     * Produces "agent-" plus the GUID, a colon and the Base64 of the raw login key, then
     * Base64-encodes that whole string, so the key is encoded twice.
     */
    private String getEncodedRequestCredentials() {
        IArchiveKey loginKey = keyStorage.getLoginKey();
        // The thrown exception is one that refreshAccessToken catches and logs, so a missing key
        // ends the refresh without a request.
        if (loginKey == null) {
            throw new EndpointAuthenticationFailedException("Failed to get loginKey from KeyStorage.");
        }

        Base64.Encoder base64Encoder = Base64.getEncoder();
        String rawCredentials = AGENT_PREFIX
                + identityInfo.getGuid()
                + ":" + base64Encoder.encodeToString(loginKey.getRawKey());
        return base64Encoder.encodeToString(rawCredentials.getBytes());
    }
}
