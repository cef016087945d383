/*
 * Finds and reads the on-disk files that platform upgrades migrate: the service model, the
 * my.service.xml config and the udb and adb storage entries, all resolved under the agent's conf
 * directory. The service model is read as raw bytes, decrypted with Blowfish128CryptoUtility and
 * then uncompressed into a ServiceModel through CompressUtilityWhitelist. Any failure along that
 * path yields an empty model rather than an exception. Model loading and file deletion share one
 * static lock, so within this JVM a delete cannot interleave with a read.
 */
package com.ixlatra.service.upgrade.platform;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

class PlatformUpgradeFileUtility implements IPlatformUpgradeFileUtility {

    private static final Logger log = LoggerFactory.getLogger(PlatformUpgradeFileUtility.class);

    /**
     * Static, so every instance shares this lock, not just the injected singleton;
     * loadServiceModel and delete both hold it while touching files.
     */
    private final static Object readWriteLock = new Object();

    private final static byte[] CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER".getBytes();
    private static final String MY_SERVICE_XML = "my.service.xml";
    private final AgentPaths agentPaths;

    protected FileUtilityService fileUtilityService;

    @Inject
    PlatformUpgradeFileUtility(FileUtilityService fileUtilityService, AgentPaths agentPaths) {
        this.fileUtilityService = fileUtilityService;
        this.agentPaths = agentPaths;
    }

    @Override
    public Path getServiceModelPath() {
        return agentPaths.getConfDirectory().resolve("service.model");
    }

    @Override
    public Path getServiceConfigPath() {
        return agentPaths.getConfDirectory().resolve(MY_SERVICE_XML);
    }

    @Override
    public boolean doesUniversalStorageExist() {
        // This only checks existence; File.exists is true for a plain file named udb as well as a
        // directory.
        return agentPaths.getConfDirectory().resolve("udb").toFile().exists();
    }

    @Override
    public boolean doesAuthorizedStorageExist() {
        return agentPaths.getConfDirectory().resolve("adb").toFile().exists();
    }

    @Override
    public boolean isServiceConfigOnDisk() {
        // Uses the same path as getServiceConfigPath, whereas loadMyServiceXml builds its File
        // through fileUtilityService.newFile with only the bare name.
        return Files.exists(getServiceConfigPath());
    }

    @Override
    public ServiceModel loadServiceModel(final Path modelFile) {
        ServiceModel sm = null;

        final Stopwatch sw = Stopwatch.createStarted();
        synchronized (readWriteLock) {
            // Milliseconds spent waiting for the lock, reported in both the success and the
            // failure log lines.
            Long acquireLockElapsed = sw.elapsed(TimeUnit.MILLISECONDS);
            sw.reset(); // now time the read/decompress/decrypt

            // Each of these stays null until its stage completes, so the warning log shows how far
            // the load got; for example, a failed decrypt logs the byte count and read time, with
            // null for decrypt and uncompress.
            Long readElapsed = null;
            Integer readByteCount = null;
            Long decryptElapsed = null;
            Long uncompressElapsed = null;
            try {
                final byte[] bytes = Files.readAllBytes(modelFile);
                readElapsed = sw.elapsed(TimeUnit.MILLISECONDS);
                readByteCount = bytes.length;
                // An empty file fails here with IllegalStateException, which the Throwable handler
                // logs, leaving sm null so an empty model is returned.
                Preconditions.checkState(readByteCount > 0, "Read zero bytes from the ServiceModel");
                sw.reset();

                // Decryption comes before uncompressing, so the stored file must be compressed
                // first and encrypted second for this order to recover the object.
                final byte[] decryptedBytes = Blowfish128CryptoUtility.decrypt(CRYPTO_KEY, bytes);
                decryptElapsed = sw.elapsed(TimeUnit.MILLISECONDS);
                sw.reset();

                // If the payload is some other type, the cast throws ClassCastException, which is
                // handled like any other failure below.
                sm = (ServiceModel) CompressUtilityWhitelist.uncompressObject(decryptedBytes);
                uncompressElapsed = sw.elapsed(TimeUnit.MILLISECONDS);
                sw.reset();

                log.info("Loaded ServiceModel from disk.  READ {} bytes in {}ms, DECRYPT in {}ms, UNCOMPRESS in {}ms, acquire lock in {}ms.",
                        readByteCount, readElapsed,
                        decryptElapsed,
                        uncompressElapsed, acquireLockElapsed);
            } catch (final FileNotFoundException | NoSuchFileException e) {
                // service.model file does not exist, do nothing.
            } catch (final Throwable e) {
                // Catching Throwable means even Errors end in a fresh empty model instead of
                // propagating to the caller.
                log.warn("Unable to load ServiceModel. State may have been lost. Clearing the model and starting over.  READ {} bytes in {}ms, DECRYPT in {}ms, UNCOMPRESS in {}ms, acquire lock in {}ms.",
                        readByteCount, readElapsed,
                        decryptElapsed,
                        uncompressElapsed, acquireLockElapsed, e);
            }
            // A missing file, any read or decode failure, or a null result all reach this point,
            // so callers never get null back.
            if (sm == null) {
                sm = ServiceModel.create();
            }
        }
        return sm;
    }

    @Override
    public ServiceConfig loadMyServiceXml() throws Exception {
        final File configXmlFile = fileUtilityService.newFile(MY_SERVICE_XML);
        final ServiceConfig config = new ServiceConfig(configXmlFile, agentPaths.getConfDirectory(), "LorbeTec");
        // Loading is tied to the running build's version from CPVersion; any failure propagates as
        // the declared Exception.
        config.load(CPVersion.getVersion());
        return config;
    }

    @Override
    public void delete(Path file) {
        boolean deleted = false;
        synchronized (readWriteLock) {
            try {
                FileUtilityService fileUtility = new FileUtilityService();
                // A fresh FileUtilityService does the deletion instead of the injected one; an
                // exception leaves deleted false, so it is reported as a failure.
                deleted = fileUtility.deleteAll(file.toFile());
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }

        // The result goes to both the log and standard output, outside the lock, and is never
        // thrown, so callers cannot tell a failed delete apart from a successful one.
        if (deleted) {
            log.info("DELETED file={}", file);
            System.out.println("DELETED file=" + file);
        } else {
            log.warn("FAILED to delete file={}", file);
            System.out.println("FAILED to delete file=" + file);
        }
    }

}
