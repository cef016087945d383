/*
 * Periodically works out whether the agent can read macOS privacy-protected files and reports
 * changes to a remote authority. Each scheduled run first checks a general setting, then probes
 * the files, rechecks after short sleeps while access looks missing, and compares the outcome with
 * the last value saved in authorized storage. Only when the value is new or differs does it post
 * the device GUID and the status; the saved value is updated only after a 200 or 204 reply, so a
 * failed post is retried on the next run. The command class reuses the probe and the OS check
 * directly.
 */
package com.renrilin.detect.fulldiskaccess;

import com.ixlatra.service.IdentityInfo;
import com.renrilin.detect.AgentStateUpdatePayload;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.rest.requester.RestResponse;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.auth.AccessTokenService;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.rest.RestRequestService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.time.ISleepService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.Inject;

import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

@AuthScope
public class FullDiskAccessDetectionService extends AbstractScheduledService implements IAuthorizedService {
    private static final Logger log = LoggerFactory.getLogger(FullDiskAccessDetectionService.class, "FullDiskAccess:: ");

    /**
     * Storage key for the last status the authority accepted; it is absent until the first
     * successful post, so the first enabled run always reports.
     */
    private static final String MOST_RECENT_FULL_DISK_ACCESS_RESULT_KEY = "mostRecentFullDiskAccessResult";

    /**
     * With 3 rechecks at 10000 ms each, a run that keeps seeing no access makes 4 probes and waits
     * about 30 seconds before reporting.
     */
    private static final int RETRY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_IN_MS = 10000;

    private final FileUtilityService fileUtilityService;
    private final AuthorizedStorageService authorizedStorageService;
    private final RestRequestService restRequestService;
    private final AccessTokenService accessTokenService;
    private final IdentityInfo identityInfo;
    private final ServiceConfigService serviceConfigService;
    private final ISettingsManager settingsManager;
    private final ISleepService sleepService;

    /*
     * Files to test for TCC
     */
    private final static List<Path> ACCESS_LOCATIONS = List.of(
        Path.of("/Library/Application Support/com.apple.TCC/TCC.db"),
        Path.of("/Library/Preferences/com.apple.TimeMachine.plist")
    );

    /**
     * Tunable timings read by scheduler(); both are in minutes, with defaults of a 5-minute first
     * delay and a 60-minute period.
     */
    @PropertyContainer
    private interface Props {

        @Property(name = "fullDiskAccess_initialDelayMinutes", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("The initial delay from the time the service starts to its first check for full disk access.")
        TimeProperty INITIAL_DELAY = TimeProperty.create(TimeUnit.MINUTES);

        @Property(name = "fullDiskAccess_frequencyMinutes", defaultValue = "60", requiresRestart = true)
        @PropertyDescription("The amount of time between each check for full disk access.")
        TimeProperty FREQUENCY_PERIOD = TimeProperty.create(TimeUnit.MINUTES);
    }

    /**
     * Off by default; while false, every scheduled run returns before probing files or contacting
     * the authority.
     */
    public static final BooleanSetting FULL_DISK_ACCESS_REPORTING_ENABLED = new BooleanSetting(
        "device_fullDiskAccess_reportingEnabled", false);

    @Inject
    public FullDiskAccessDetectionService(FileUtilityService fileUtilityService,
                                          AuthorizedStorageService authorizedStorageService,
                                          RestRequestService restRequestService,
                                          AccessTokenService accessTokenService,
                                          IdentityInfo identityInfo,
                                          ServiceConfigService serviceConfigService,
                                          ISettingsManager settingsManager,
                                          ISleepService sleepService) {
        this.fileUtilityService = fileUtilityService;
        this.authorizedStorageService = authorizedStorageService;
        this.restRequestService = restRequestService;
        this.accessTokenService = accessTokenService;
        this.identityInfo = identityInfo;
        this.serviceConfigService = serviceConfigService;
        this.settingsManager = settingsManager;
        this.sleepService = sleepService;
    }

    /**
     * Only macOS counts as supported; on other systems the detected OS is logged at debug level
     * and false is returned.
     */
    public static boolean isSupportedOs() {
        if (SystemProperties.getOs() != Os.Macintosh) {
            log.debug("Unsupported operating system: {}", SystemProperties.getOs());
            return false;
        }
        return true;
    }

    @Override
    protected void startUp() throws Exception {
        super.startUp();
        log.debug("STARTED {}", this.getClass().getSimpleName());
    }

    @Override
    protected void shutDown() throws Exception {
        super.shutDown();
        log.debug("STOPPED {}", this.getClass().getSimpleName());
    }

    /**
     * Guava asks for the scheduler once when the service starts, so changed property values take
     * effect only after a restart; at a fixed rate the first run comes after INITIAL_DELAY and
     * later runs every FREQUENCY_PERIOD.
     */
    @Override
    protected @NotNull Scheduler scheduler() {
        return Scheduler.newFixedRateSchedule(Props.INITIAL_DELAY.getValue(), Props.FREQUENCY_PERIOD.getValue(),
            TimeUnit.MINUTES);
    }

    @Override
    protected void runOneIteration() {
        // The setting is queried on every run rather than cached here.
        if (!settingsManager.getGeneralSetting(FULL_DISK_ACCESS_REPORTING_ENABLED)) {
            log.debug("Full disk access reporting is disabled, skipping check");
            return;
        }

        boolean hasFullDiskAccess = checkForFullDiskAccess();
        int retry = 0;

        // Recheck up to RETRY_ATTEMPTS times, waiting RETRY_DELAY_IN_MS between attempts
        while (!hasFullDiskAccess && retry < RETRY_ATTEMPTS) {
            // Only a negative result is retried; when sleep returns false the loop stops and the
            // last probe's value is reported as is.
            boolean slept = sleepService.sleep(RETRY_DELAY_IN_MS);
            if (!slept) {
                break;
            }

            hasFullDiskAccess = checkForFullDiskAccess();
            retry++;
        }

        // An empty Optional means nothing has been stored yet, so the comparison below is skipped
        // and the status is posted.
        Optional<Boolean> previousCheckForFullDiskAccess = getMostRecentFullDiskAccessResult();

        if (previousCheckForFullDiskAccess.isPresent() && previousCheckForFullDiskAccess.get() == hasFullDiskAccess) {
            log.debug("Full disk access status has not changed from {}, no updates are necessary", previousCheckForFullDiskAccess.get());
            return;
        }

        log.info("Full disk access status determined to be {}, updating authority", hasFullDiskAccess);
        // The error text is built before the switch and shared by every failure branch; for
        // example a 503 reply is logged at info level as "...failed: 503".
        int authorityResponseStatusCode = updateAuthority(hasFullDiskAccess).getStatus();
        String errorMessage =
                String.format("Request to update the device's full disk access status with the authority failed: %d", authorityResponseStatusCode);
        switch(authorityResponseStatusCode){
            // Only these two codes save the new value; on any other code storage keeps the old
            // one, so the next run sees a difference again and posts again.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NO_CONTENT:
                log.info("Authority successfully updated, updating authorized storage");
                updateMostRecentFullDiskAccessResult(hasFullDiskAccess);
                break;

            case HttpURLConnection.HTTP_UNAVAILABLE:
                log.info(errorMessage);
                break;

            // A rejected token triggers a refresh so the next scheduled run can post with a new
            // token; this run does not retry.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                accessTokenService.refreshAccessToken();
                log.info(errorMessage);
                break;

            default:
                log.warn(errorMessage);
        }
    }

    /**
     * Returns true only when at least one probe file exists and every existing one is readable.
     * For example, a readable TCC.db with the plist missing gives true, both missing gives false,
     * and an existing unreadable file gives false. The AtomicBoolean lets the lambda record
     * whether any path existed, which allMatch alone cannot report.
     */
    public boolean checkForFullDiskAccess() {
        AtomicBoolean foundAtLeastOnePath = new AtomicBoolean(false);

        return ACCESS_LOCATIONS.stream()
            .allMatch(pathToCheck -> {
                boolean pathExists = fileUtilityService.exists(pathToCheck);
                boolean pathReadable = fileUtilityService.isReadable(pathToCheck);
                log.trace("checkForFullDiskAccess: path={}, exists={}, readable={}", pathToCheck, pathExists,
                    pathReadable);

                if (pathExists) {
                    foundAtLeastOnePath.set(true);
                    return pathReadable;
                }

                // A missing path does not fail the check by itself; the foundAtLeastOnePath test
                // afterwards rejects the case where every path is missing.
                return true;
            })
            && foundAtLeastOnePath.get();
    }

    /**
     * Posts the status to the authority's agent-state endpoint with a bearer token; when no token
     * is available it returns RestResponse.unauthorized() without making a request.
     */
    private IRestResponse updateAuthority(boolean fullDiskAccessResult) {
        Optional<String> accessToken = accessTokenService.getAccessToken();

        if (accessToken.isEmpty()) {
            return RestResponse.unauthorized();
        }

        String authorityAddress = serviceConfigService.getConfig().servicePeer.centralConfig.websiteHost.getValue();
        IRestRequester authorityApi = restRequestService.newBuilder()
            .urlPrefix(authorityAddress)
            .apiPrefix("/api/v12/agent-state")
            .skipDefaultBasicAuth()
            .build();

        // The body pairs this device's GUID with a single fullDiskAccess entry holding "true" or
        // "false".
        AgentStateUpdatePayload agentState = new AgentStateUpdatePayload(
                                                    identityInfo.getGuid(),
                                                    Map.of("fullDiskAccess", String.valueOf(fullDiskAccessResult))
        );

        log.info("Updating authority {} with full disk access status: {}", authorityAddress, fullDiskAccessResult);
        return authorityApi.post("set-agent-state")
                            .header("Authorization", "Bearer " + accessToken.get())
                            .body(agentState)
                            .execute();
    }

    /**
     * Both storage accessors are synchronized on this service, so a read and a write made through
     * them never overlap.
     */
    private synchronized void updateMostRecentFullDiskAccessResult(boolean fullDiskAccessResult) {
        authorizedStorageService.setPropertyBoolean(MOST_RECENT_FULL_DISK_ACCESS_RESULT_KEY, fullDiskAccessResult);
    }

    private synchronized Optional<Boolean> getMostRecentFullDiskAccessResult() {
        return authorizedStorageService.getPropertyBoolean(MOST_RECENT_FULL_DISK_ACCESS_RESULT_KEY);
    }
}
