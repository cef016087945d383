/*
 * Keeps one lazily loaded ServiceModel that is read from and written back to
 * UniversalStorageService as a single serialized blob under a fixed property key. getModel
 * deserializes the stored bytes or builds a fresh model through ServiceModelSupplier, then checks
 * that the local GUID maps to this computer and seeds authority fallbacks on first run. persist
 * writes the current model back, and reset drops both the stored bytes and the in-memory copy.
 * deauthorize rebuilds a fresh model while carrying over the replace-device state and fallbacks.
 * Loading, saving, resetting and shutdown all hold the static writeLock.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.service.AppLogWriter;
import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.C42WhitelistObjectInputStream;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.storage.UniversalStorageService;
import com.lorbetec.service.model.KeyStorage;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServiceModelService extends AbstractIdleService implements IServiceModel {

    private static final Logger log = LoggerFactory.getLogger(UniversalStorageService.class, "SM:: ");

    private static final String KEY = "SERVICE_MODEL";

    private final UniversalStorageService storageService;
    private final KeyStorage keyStorage;
    private final AppLogWriter appLogWriter;
    private final ServiceModelSupplier serviceModelSupplier;
    private final IServiceLifecycle serviceLifecycle;
    private final IServiceConfig configProvider;
    private final IdentityInfo identityInfo;

    /**
     * Static, so the lock is shared by every instance of this class; it serializes lazy loading,
     * persisting, reset and shutdown.
     */
    private static final Object writeLock = new Object();

    /**
     * Null until the first getModel call and again after reset; persist and shutDown skip their
     * work while it is null.
     */
    private ServiceModel model;

    @Inject
    ServiceModelService(final UniversalStorageService storageService, final KeyStorage keyStorage, final AppLogWriter appLogWriter,
                        final ServiceModelSupplier serviceModelSupplier, final IServiceLifecycle serviceLifecycle,
                        final IServiceConfig configProvider, final IdentityInfo identityInfo) {
        this.storageService = Objects.requireNonNull(storageService);
        this.keyStorage = Objects.requireNonNull(keyStorage);
        this.appLogWriter = Objects.requireNonNull(appLogWriter);
        this.serviceModelSupplier = Objects.requireNonNull(serviceModelSupplier);
        this.serviceLifecycle = Objects.requireNonNull(serviceLifecycle);
        this.configProvider = Objects.requireNonNull(configProvider);
        this.identityInfo = Objects.requireNonNull(identityInfo);
    }

    @Override
    protected void startUp() throws Exception {
        storageService.addDependentService(this);
    }

    @Override
    protected void shutDown() throws Exception {
        synchronized (writeLock) {
            // Only a model that has been loaded is closed and saved; if getModel was never called,
            // shutdown touches nothing.
            if (model != null) {
                model.close();
                model.save();
            }
        }
    }

    @Override
    public void reset() {
        synchronized (writeLock) {
            // Removing the stored bytes as well as clearing the field means the next getModel
            // finds no property and falls back to ServiceModelSupplier rather than reloading the
            // old model.
            storageService.removeProperty(KEY);
            model = null;
        }
    }

    @Override
    public void deauthorize() {
        // Get our models for transfer on deauth
        final ReplaceDeviceModel replaceDeviceModel = getModel().getReplaceDeviceModel();
        // Both sub-models are read before reset, because reset discards the in-memory model and
        // the next getModel call returns a new one.
        final AuthorityFallbacks fallbacks = getModel().getFallbacks();

        reset();

        // This getModel call triggers the reload, which runs the first-run fallback seeding before
        // setFirstRun(false) is applied; the fallbacks captured above then replace whatever that
        // seeding added.
        getModel().getAppState().setFirstRun(false);

        // The carried-over replace-device model is kept but marked as no longer replacing.
        replaceDeviceModel.setReplacingDevice(false);
        getModel().setReplaceDeviceModel(replaceDeviceModel);
        getModel().setFallbacks(fallbacks);
    }

    @Override
    public ServiceModel getModel() {
        // Fails with IllegalStateException whenever storage is unavailable, even if a model is
        // already cached.
        Preconditions.checkState(storageService.isAvailable());
        synchronized (writeLock) {
            if (model == null) {
                final Stopwatch sw = Stopwatch.createStarted();
                log.debug("Loading ServiceModel...");

                final Optional<byte[]> bytes = storageService.getPropertyBytes(KEY);
                // An absent property yields an empty Optional and a new model from the supplier; a
                // present but unreadable one makes fromBytes throw, which propagates out of
                // getModel and leaves the field null.
                final Optional<ServiceModel> serviceModel = bytes.map(this::fromBytes);
                model = serviceModel.orElseGet(serviceModelSupplier);
                // init runs on both loaded and new models before validation, and the field is
                // already assigned, so any getModel call made during validation on this thread,
                // which already holds the reentrant lock, returns it instead of loading again.
                model.init(this, keyStorage, configProvider, identityInfo);

                verifyGuidMatchesIdentityAndDeauthorizeOnMismatch();
                addAuthorityFallbacks();

                log.info("Loaded ServiceModel from UDB in {}", sw);
            }
        }
        return Objects.requireNonNull(model);
    }

    private void addAuthorityFallbacks() {
        // Fallbacks are seeded only on first run and only when the configured authority is
        // non-null, and the model is saved right away in that case.
        if (getAppState().isFirstRun()) {
            log.debug("First run, populating authority fallbacks with default authority");
            AuthorityLocation authority = configProvider.getConfig().servicePeer.authority.getValue();
            if (authority != null) {
                log.debug("Adding authority to fallbacks list; authority={}", authority);
                getFallbacks().addFallback(authority.getFullAddress(), authority.getSecondaryAddress());
                save();
            } else {
                log.debug("SKIP adding authority to fallbacks on first run, Authority was null.");
            }
        } else {
            log.debug("SKIP adding authority to fallbacks, not first run.");
        }
    }

    private void verifyGuidMatchesIdentityAndDeauthorizeOnMismatch() {
        final long guid = identityInfo.getGuid();
        final Computer myComputer = getSocialNetworkModel().getComputer(guid);
        // A missing entry for the local GUID, or an entry not flagged as self, deauthorizes; the
        // INVALID_MODEL error code is passed only when the model claimed to be authorized,
        // otherwise the error argument is null.
        if (myComputer == null || !myComputer.isSelf()) {
            Enum<?> reauthorizeError = null;
            if (model.isAuthorized()) {
                DebugException e = new DebugException("INVALID MODEL! My computer not found for guid={}", guid);
                log.warn(e.toString(), e);
                reauthorizeError = CPErrors.Reauthorize.INVALID_MODEL;
            }
            serviceLifecycle.deauthorize(reauthorizeError,
                    "Invalid model! My computer not found for guid=" + guid);
        } else {
            log.info("Model valid for GUID " + identityInfo);
        }
    }

    private ServiceModel fromBytes(final byte[] bytes) {
        // A null or zero-length array fails with IllegalArgumentException before any stream is
        // opened.
        Preconditions.checkArgument(bytes != null && bytes.length > 0, "Invalid bytes for ServiceModel");
        try (final ObjectInputStream inputStream = new C42WhitelistObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (ServiceModel) inputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.warn("Unable to read ServiceModel from UDB", e);
            throw new DebugRuntimeException("Unable to read ServiceModel from UDB", e);
        }
    }

    void persist() {
        // The stopwatch starts before the lock is taken, so the logged time includes any wait on
        // writeLock.
        final Stopwatch sw = Stopwatch.createStarted();
        synchronized (writeLock) {
            if (model != null) {
                int byteCount = 0;
                try (final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        final ObjectOutputStream os = new ObjectOutputStream(bos)) {
                    os.writeObject(model);
                    final byte[] bytes = bos.toByteArray();
                    byteCount = bytes.length;
                    // The whole model is rewritten under KEY each time; if serialization fails,
                    // the exception is rethrown unchecked and nothing is stored.
                    storageService.setPropertyBytes(KEY, bytes);
                } catch (IOException e) {
                    log.warn("Unable to persist ServiceModel to UDB", e);
                    throw new DebugRuntimeException("Unable to persist ServiceModel to UDB", e);
                }
                log.info("Saved ServiceModel of {} bytes to UDB in {}.", byteCount, sw);
            } else {
                log.debug("SKIP Saving ServiceModel, not yet loaded so no changes to persist.");
            }
        }
    }

    void updateAppLog() {
        // The app log is written only while the lifecycle is not stopped.
        if (!serviceLifecycle.isStopped()) {
            appLogWriter.write();
        }
    }

    /**
     * Default factory that getModel uses when no serialized model is stored.
     */
    public static class ServiceModelSupplier implements Supplier<ServiceModel> {
        @Override
        public ServiceModel get() {
            return ServiceModel.create();
        }
    }
}
