/*
 * Reads and writes the service model and service config as properties in universal storage,
 * opening a new storage handle for each call and closing it afterwards. The config is stored as an
 * XML string and the model as Java-serialized bytes, which are read back through a whitelisting
 * object stream. The getters rethrow NoSuchElementException when a property is absent, which
 * callers use to tell "not migrated yet" from other failures; those other failures become
 * DebugRuntimeException. Only persistServiceModel takes the static lock.
 */
package com.ixlatra.service.upgrade.platform;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.config.ConfigProperties;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.C42WhitelistObjectInputStream;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.UniversalStorageService;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads objects needed during the platform upgrade process and are needed by other classes besides the upgrader class(es).
 *
 */
@Singleton
public class PlatformUpgradeObjectService {
    private final static Logger log = LoggerFactory.getLogger(PlatformUpgradeObjectService.class);
    /**
     * Both the persist and get methods use these property names, so renaming one would hide data
     * already stored under the old name.
     */
    private final static String MODEL_KEY = "SERVICE_MODEL";
    private final static String CONFIG_KEY = "SERVICE_CONFIG";
    private final AgentPaths agentPaths;
    private final UpgradeUniversalStorageProvider storageProvider;
    private final FileUtilityService fileUtilityService;
    private final static Object readWriteLock = new Object();

    @Inject
    PlatformUpgradeObjectService(final UpgradeUniversalStorageProvider storageProvider,
            final AgentPaths agentPaths,
            final FileUtilityService fileUtilityService) {
        this.storageProvider = storageProvider;
        this.agentPaths = agentPaths;
        this.fileUtilityService = fileUtilityService;
    }

    public ServiceConfig getConfig() {
        // try-with-resources closes the storage after each call; a failure to open it is wrapped
        // as DebugRuntimeException, not reported as missing data.
        try (final UniversalStorageService storage = storageProvider.getUniversalStorage()) {
            // Optional.orElseThrow() throws NoSuchElementException when the property is absent;
            // the first catch rethrows it unchanged so callers can detect that case.
            final String configProperty = storage.getPropertyString(CONFIG_KEY).orElseThrow();
            final ConfigProperties props = new ConfigProperties.Builder().buildLoadFromDisk(false);
            // No backing file is given, because the content comes from the stored XML string
            // rather than from disk.
            final ServiceConfig config = new ServiceConfig(null, agentPaths.getConfDirectory(), "LorbeTec");
            config.fromXml(configProperty, props);
            return config;
        } catch (final NoSuchElementException e) {
            throw e;
        } catch (final Exception e) {
            log.error("Failure parsing config data from UDB!");
            throw new DebugRuntimeException(e);
        }
    }

    public ServiceModel getModel() {
        try (final UniversalStorageService storage = storageProvider.getUniversalStorage()) {
            final byte[] bytes = storage.getPropertyBytes(MODEL_KEY).orElseThrow();
            final ServiceModel model = fromBytes(bytes);
            // The login-key flag is recomputed from storage and disk on every load instead of
            // being taken from the serialized model.
            model.setLoginKeyExists(doesLoginKeyExist(storage));
            return model;
        } catch (final NoSuchElementException e) {
            throw e;
        } catch (final Exception e) {
            throw new DebugRuntimeException("Error loading UDB");
        }
    }

    private boolean doesLoginKeyExist(final UniversalStorageService storage) {
        // A key present in storage counts first; only when it is absent does the check fall back
        // to the service.login file.
        if (storage.getPropertyBytes("018f8300-3ef5-7e5f-955b-853b9e5ecaf8").isPresent()) {
            return true;
        }

        final Path loginKeyPath = agentPaths.getConfDirectory().resolve("service.login");
        try {
            // The file must exist and be non-empty; a zero-length file counts as no key, and any
            // error during the check reports false.
            return fileUtilityService.exists(loginKeyPath) && fileUtilityService.length(loginKeyPath.toFile()) > 0;
        } catch (final Exception e) {
            log.error("Unable to determine if the login key file exists; loginKeyFile=" + loginKeyPath, e);
            return false;
        }
    }

    /**
     * Persists the config as xml in universal storage.
     *
     * @param config the config object to persist
     */
    void persistConfig(final ServiceConfig config) {
        try (final UniversalStorageService storage = storageProvider.getUniversalStorage()) {
            // The whole XML document replaces any earlier value under CONFIG_KEY.
            storage.setPropertyString(CONFIG_KEY, config.toXmlString(true));
            log.info("Saved ServiceConfig to UDB");
        } catch (final Exception e) {
            log.error("Problem saving Config!", e);
            throw new DebugRuntimeException(e);
        }
    }

    /**
     * Persists the serialized ServiceModel in universal storage.
     *
     * @param model the ServiceModel to persist
     */
    void persistServiceModel(final ServiceModel model) {
        // The stopwatch starts before the lock is taken, so the logged duration covers lock wait
        // plus serialization and write.
        final Stopwatch sw = Stopwatch.createStarted();
        synchronized (readWriteLock) {
            final int byteCount;
            try (
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    final ObjectOutputStream os = new ObjectOutputStream(bos);
                    final UniversalStorageService storage = storageProvider.getUniversalStorage()) {
                // The model is written with a plain ObjectOutputStream, but fromBytes reads it
                // back through the whitelisting stream, so every class in the model's graph has to
                // be accepted there.
                os.writeObject(model);
                final byte[] bytes = bos.toByteArray();
                byteCount = bytes.length;
                storage.setPropertyBytes(MODEL_KEY, bytes);
            } catch (final Exception e) {
                log.warn("Unable to persist ServiceModel to UDB", e);
                throw new DebugRuntimeException("Unable to persist ServiceModel to UDB", e);
            }
            // Logged after the try block, so it runs only when the write succeeded.
            log.info("Saved ServiceModel of {} bytes to UDB in {}.", byteCount, sw);
        }
    }

    private ServiceModel fromBytes(final byte[] bytes) {
        // Null or empty input fails with IllegalArgumentException, which getModel wraps in
        // DebugRuntimeException.
        Preconditions.checkArgument(bytes != null && bytes.length > 0, "Invalid bytes for ServiceModel");
        try (
                final ObjectInputStream inputStream = new C42WhitelistObjectInputStream(new ByteArrayInputStream(bytes))) {
            // A stored object of another type throws ClassCastException here, which is not caught
            // locally and becomes DebugRuntimeException in getModel.
            final ServiceModel serviceModel = (ServiceModel) inputStream.readObject();
            return serviceModel;
        } catch (final IOException | ClassNotFoundException e) {
            log.warn("Unable to read ServiceModel from UDB", e);
            throw new DebugRuntimeException("Unable to read ServiceModel from UDB", e);
        }
    }
}
