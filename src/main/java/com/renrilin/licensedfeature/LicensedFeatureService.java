/*
 * Keeps this device's licensed feature allowances in memory, seeded from authorized storage at
 * start-up and refreshed from the authority. Start-up waits for storage, loads the stored list,
 * registers on the event bus, then asks the authority. Each later peer-ready event asks again and
 * posts an update event when the request succeeds. Every new list goes through one setter that
 * replaces the volatile in-memory set and writes the list back to storage, so readers see a
 * complete immutable snapshot. Lookups scan that snapshot for a matching feature.
 */
package com.renrilin.licensedfeature;

import com.ixlatra.service.ServiceTimeoutConfig;
import com.ixlatra.service.event.LicensedFeaturesUpdatedServiceEvent;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.authority.LicensedFeatureMessages;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.peer.AuthorityMessenger;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.storage.IAuthorizedStorageService;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@AuthScope
public class LicensedFeatureService extends AbstractIdleService implements IAuthorizedService {

    private static final Logger log = LoggerFactory.getLogger(LicensedFeatureService.class, "LFS:: ");

    /**
     * All valid licensed features for this device.
     */
    private volatile ImmutableCollection<LicensedFeatureAllowance> licensedFeatures = ImmutableSet.of();

    @Inject private EventBus eventBus;
    @Inject private AuthorityMessenger messenger;
    @Inject private IServiceModel serviceModel;
    @Inject private IAuthorizedStorageService storage;
    @Inject private PeerService peer;

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();

        long authorizedWaitMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
        log.debug("Waiting {}ms for authorized services", authorizedWaitMs);
        // Storage must be running before its stored features can be read below.
        storage.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        log.trace("Finished waiting for storage to start.");
        storage.addDependentService(this);

        // Stored features are loaded first so lookups have data even when the authority is offline
        // and the request below returns early.
        Collection<LicensedFeatureAllowance> features = storage.getLicensedFeatures();
        setLicensedFeatures(features);

        // Registering before the request means any peer-ready event arriving from now on triggers
        // a refresh.
        eventBus.register(this);
        requestLicensedFeatures(false);
        // The start-up request passes false and this post follows it unconditionally, so listeners
        // get one update event at start-up whether the request succeeded, was skipped or only
        // logged a failure.
        eventBus.post(new LicensedFeaturesUpdatedServiceEvent());

        log.info("STARTED Licensed Feature Service (LFS) in {}", sw);
        log.info("LicensedFeatures={}", StringUtils.join(getLicensedFeatures(), ","));
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();

        // Stops peer-ready refreshes once the service is shutting down.
        eventBus.unregister(this);

        log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
    }

    /**
     * Get licensed features from the authority once the peer is ready.
     */
    @Subscribe
    public void onPeerReady(PeerReadyEvent event) {
        // Passes true so a successful refresh posts its own update event.
        requestLicensedFeatures(true);
    }

    private void requestLicensedFeatures(boolean postEvent) {
        // Captured before the request so the catch block judges failure by the authorization state
        // at call time.
        boolean authorized = serviceModel.isAuthorized();

        try {
            boolean authorityOffline = !peer.isAuthorityAvailable();
            // An offline authority leaves the current set untouched and posts no event.
            if (authorityOffline) {
                log.debug("Skip retrieve licensed features, authority offline.");
                return;
            }

            log.info("Requesting licensed features, authorized={}", authorized);
            LicensedFeatureMessages.LicensedFeatureGetRequest request = LicensedFeatureMessages.LicensedFeatureGetRequest.getDefaultInstance();
            LicensedFeatureMessages.LicensedFeatureGetResponse response = messenger.sendRequest(request, LicensedFeatureMessages.LicensedFeatureGetResponse.class);
            // A null response becomes a RuntimeException so it takes the same catch path as any
            // other send failure.
            if (response == null) {
                throw new IllegalStateException("Null response from authority, likely not connected");
            }

            // Allowances the adapter cannot convert come back empty and are dropped; for example,
            // three protos with one unconvertible yield a two-element list.
            List<LicensedFeatureAllowance> features = response.getLicensedFeaturesList().stream()
                    .map(LicensedFeatureAllowanceAdapter::fromProto)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());

            setLicensedFeatures(features);

            if (postEvent) {
                eventBus.post(new LicensedFeaturesUpdatedServiceEvent());
            }

        } catch (RuntimeException e) {
            // When unauthorized, the failure is rethrown wrapped, so at start-up it escapes
            // startUp; when authorized, the previous set is kept and only a warning is logged.
            if (!authorized) {
                throw new DebugRuntimeException("Unable to retrieve licensed features, fail to authorize.", e);
            }

            log.warnWithDebugStack("Unable to retrieve licensed features, use what we already have. {}", e, e.toString());
        }
    }

    private void setLicensedFeatures(Collection<LicensedFeatureAllowance> features) {
        // Copying into an ImmutableSet drops duplicates by equals and gives readers a snapshot
        // that later changes to the argument cannot affect; the volatile write publishes it to
        // other threads.
        licensedFeatures = ImmutableSet.copyOf(features);
        // Storage receives the original collection, not the deduplicated copy.
        storage.setLicensedFeatures(features);
    }

    /**
     * Query if a licensed feature is enabled for this device.
     *
     * @param licensedFeature {@link LicensedFeature}
     * @return true if licensed feature is enabled, false otherwise
     */
    public boolean isLicensed(LicensedFeature licensedFeature) {
        // True exactly when getLicensedFeature finds a matching allowance.
        Optional<LicensedFeatureAllowance> allowance = getLicensedFeature(licensedFeature);
        return allowance.isPresent();
    }

    /**
     * Get all enabled licensed features.
     */
    public ImmutableCollection<LicensedFeatureAllowance> getLicensedFeatures() {
        return this.licensedFeatures;
    }

    /**
     * Get a single LicensedFeature.
     * Returns an empty Optional if the passed LicensedFeature is not licensed.
     */
    public Optional<LicensedFeatureAllowance> getLicensedFeature(LicensedFeature licensedFeature) {
        // The for-each reads the volatile field once, so a concurrent replacement cannot mix two
        // sets mid-scan; the first matching allowance is returned.
        for (LicensedFeatureAllowance allowance : licensedFeatures) {
            // Compares by reference, not by equals.
            if (allowance.getLicensedFeature() == licensedFeature) {
                return Optional.of(allowance);
            }
        }
        return Optional.empty();
    }
}
