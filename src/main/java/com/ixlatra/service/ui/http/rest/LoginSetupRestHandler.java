/*
 * Serves the POST that a login screen makes to learn the app's state before and during sign-in.
 * The request may be refused with 503 while login is delayed, or it may block while a device
 * replacement waits for authorization. As side effects it may set the user home or clear the new
 * alert. It then gathers the application status, the configured authority location, the authority
 * selector URL, the last reauthorize error and the remote-session flag into one LoginSetupResponse
 * and returns it as JSON.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.ApplicationStatusMessageBuildCmd;
import com.renrilin.service.app.UserHomeSetApiCmd;
import com.renrilin.service.deployment.IsLoginDelayedCmd;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemProperties;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class LoginSetupRestHandler extends ARestHandler {
    private static final long serialVersionUID = -4699044381917096927L;
    private static final Logger log = LoggerFactory.getLogger(LoginSetupResponse.class);

    private final Gson gson = new RestJsonBuilder().create();

    public LoginSetupRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse post(final BodyParams params, HttpServletRequest request) throws CommandException, JsonParseException {
        // This check comes first, so a delayed login returns before any waiting or model changes.
        // The 503 body carries the DELAY_LOGIN error from LoginSetupDelayResponse.
        if (runtime.run(new IsLoginDelayedCmd())) {
            log.debug("Login purposefully delayed due to ongoing work, returning 503");
            final String body = gson.toJson(new LoginSetupDelayResponse());
            return new HttpResponse(503, body);
        }

        // Runs before the status is built, so if authorization completes during the wait, the
        // authenticated flag in the response reflects it.
        this.waitForReplaceDevice();

        String appCode = params.getStringOptional("appCode");
        // Only the exact code "CPD" triggers this. The model is saved right after, so the cleared
        // alert is persisted.
        if (appCode != null && "CPD".equals(appCode)) {
            // clear the new alert so it comes back if the problem is still there
            app.getModel().getAlerts().clearNewAlert();
            app.getModel().save();
        }

        // set the user home from the request if it isn't configured yet
        boolean isUserHomeSet = app.getConfig().userHome.hasValue();
        String userHome = params.getStringOptional("userHome");
        // A user home that is already configured is never overwritten, and a blank or missing
        // userHome is ignored.
        if (!isUserHomeSet && StringUtils.isNotBlank(userHome)) {
            runtime.run(new UserHomeSetApiCmd(userHome));
        }

        // Built after the user home step, so the status includes any change that step made.
        final ApplicationStatusMessage applicationStatusMessage = runtime.run(new ApplicationStatusMessageBuildCmd());
        final LoginSetupResponse response = new LoginSetupResponse(applicationStatusMessage);
        final AuthorityLocation authorityLocation = app.getConfig().servicePeer.authority.getValue();
        // With no configured authority, the three authority fields stay at null, 0 and null.
        if (authorityLocation != null) {
            response.authorityAddress = authorityLocation.getAddress();
            response.authorityPort = authorityLocation.getPort();
            response.authorityFullAddress = authorityLocation.getFullAddress();
        }
        response.authoritySelectorApiUrl = getAuthoritySelectorApiUrl();
        Enum<?> reauthorizeError = app.getModel().getAppState().getReauthorizeError();
        // Copied only when present, so the field is null otherwise.
        if (reauthorizeError != null) {
            response.reauthorizeError = reauthorizeError;
        }
        // Computed from this request, so it can differ between callers who share the same app
        // state.
        response.remoteUI = AHttpHandler.isRemoteUISession(request);
        final String jsonResponse = gson.toJson(response, LoginSetupResponse.class);
        return new HttpResponse(jsonResponse);
    }

    /**
     * Picks one of two built-in defaults depending on whether SystemProperties reports a dev
     * environment. The stored deployment_authoritySelectorApiUrl property then overrides either
     * default, and the chosen value is logged on every call.
     */
    private String getAuthoritySelectorApiUrl() {
        String defaultAuthoritySelectorApiUrl = "https://license-server.prod.example/api/authority";
        if (SystemProperties.isDevEnv()) {
            defaultAuthoritySelectorApiUrl = "http://license.dev.example:5280/api/authority";
        }
        // The storage service is fetched from DependencyInjectionBridge on each call rather than
        // held in a field.
        final UniversalStorageService storage = DependencyInjectionBridge
                .getDependency(UniversalStorageService.class);
        final String url = storage.getPropertyString("deployment_authoritySelectorApiUrl")
                .orElse(defaultAuthoritySelectorApiUrl);

        log.info("AuthoritySelector:: Using authority selector api url: {}", url);
        return url;
    }

    @Override
    protected void checkAuthorized(HttpServletRequest req) throws UnauthorizedException {
    }

    /**
     * If a replace device is in progress and the app model isn't authorized yet, waits for the Authorizer latch
     * (or a timeout) before the response is built.
     */
    private void waitForReplaceDevice() {
        // Waits only when a replacement is in progress and the model is not yet authorized;
        // otherwise it returns at once.
        if (app.getModel().getReplaceDeviceModel().isInProgress() && !app.getModel().isAuthorized()) {
            final CountDownLatch latch = Authorizer.getLatch(false);
            try {
                // await returns false when 11 seconds pass without the latch reaching zero. The
                // branches below then only log whether authorization happened anyway, and the
                // request carries on either way.
                boolean triggered = latch.await(11, TimeUnit.SECONDS);
                if (!triggered) {
                    if (!app.getModel().isAuthorized()) {
                        log.error("Expected app model to be authorized after a guid new but timed out");
                    } else {
                        log.debug("CountDownLatch took the full 5 seconds to wait for authorized to be set");
                    }
                }
            } catch (InterruptedException e1) {
                // The interrupt flag is restored before the interruption is wrapped in a
                // CommandException, so callers further up the stack can still see that the thread
                // was interrupted.
                Thread.currentThread().interrupt();
                throw new CommandException(e1);
            }
        }
    }

    /**
     * Only Gson reads these fields, through reflection, hence the unused warnings. The constructor
     * fills the status fields, and post sets the rest directly.
     */
    private static final class LoginSetupResponse extends ARestResponse {
        // GUID
        @SuppressWarnings("unused")
        private long guid;
        // ProductVersion
        @SuppressWarnings("unused")
        private String productVersion;
        // BuildNumber
        @SuppressWarnings("unused")
        private String buildNumber;
        // Locale
        @SuppressWarnings("unused")
        private String locale;
        // Authenticated = if user is already authorized
        @SuppressWarnings("unused")
        private boolean authenticated;
        // OsHostname = system hostname of computer of CP
        @SuppressWarnings("unused")
        private String osHostname;
        // Username
        @SuppressWarnings("unused")
        private String username;
        // FirstName
        @SuppressWarnings("unused")
        private String firstName;
        // LastName
        @SuppressWarnings("unused")
        private String lastName;

        // AuthorityAddress
        @SuppressWarnings("unused")
        private String authorityAddress;
        // AuthorityPort
        @SuppressWarnings("unused")
        private int authorityPort;
        // AuthorityFullAddress
        @SuppressWarnings("unused")
        private String authorityFullAddress;
        // AuthoritySelectorApiUrl
        @SuppressWarnings("unused")
        private String authoritySelectorApiUrl;
        // The reason why reauthorize has failed.
        @SuppressWarnings("unused")
        private Enum<?> reauthorizeError;
        // Is this being accessed remotely?
        @SuppressWarnings("unused")
        private boolean remoteUI;

        public LoginSetupResponse(ApplicationStatusMessage status) {
            guid = status.getGuid();
            productVersion = status.getProductVersion();
            buildNumber = status.getBuildNumber();
            locale = status.getLocale();
            authenticated = status.isAuthorized();
            osHostname = status.getOsHostname();
            username = status.getUsername();
            firstName = status.getFirstName();
            lastName = status.getLastName();
        }
    }


    /**
     * Its only content is the DELAY_LOGIN error added through the base class, and it forms the
     * body of the 503.
     */
    private static final class LoginSetupDelayResponse extends ARestResponse {
        private enum Error {
            DELAY_LOGIN
        }

        public LoginSetupDelayResponse() {
            super.addError(Error.DELAY_LOGIN);
        }
    }
}
