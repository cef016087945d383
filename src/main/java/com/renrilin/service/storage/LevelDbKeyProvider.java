package com.renrilin.service.storage;

import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

/**
 * The key of the local LevelDB storage, derived from this machine's endpoint identifier. A machine
 * without one gets the legacy key, which is the same everywhere.
 */
public class LevelDbKeyProvider {

    private static final Logger log = LoggerFactory.getLogger(LevelDbKeyProvider.class);

    private static final byte[] SALT = "leveldb-storage-key".getBytes(StandardCharsets.UTF_8);
    private static final String LEGACY_SEED = "leveldb-legacy-storage-key";

    private final KeyGeneratorV2 keyGenerator;
    private final IEndpointIdentifierProvider endpointIdentifierProvider;

    public LevelDbKeyProvider(KeyGeneratorV2 keyGenerator, IEndpointIdentifierProvider endpointIdentifierProvider) {
        this.keyGenerator = keyGenerator;
        this.endpointIdentifierProvider = endpointIdentifierProvider;
    }

    public byte[] getKey() {
        Optional<String> endpointId = endpointIdentifierProvider.getEndpointIdentifier();
        if (endpointId.isEmpty()) {
            log.warn("No endpoint identifier, using the legacy storage key");
            return createLegacyKey();
        }
        return keyGenerator.generateKey(endpointId.get(), SALT);
    }

    public static byte[] createLegacyKey() {
        try {
            return MessageDigest.getInstance("SHA-256").digest(LEGACY_SEED.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
