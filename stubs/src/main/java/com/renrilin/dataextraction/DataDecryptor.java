// Stand-in for the vendor's data extraction library, written from its callers: decrypts file paths that DataEncryptor encrypted.
package com.renrilin.dataextraction;

import com.renrilin.crypto.CryptoException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class DataDecryptor {

    private static final Logger log = LoggerFactory.getLogger(DataDecryptor.class, "V3E::");

    /**
     * Empty when the path can't be decrypted with the plan's cipher.
     */
    public Optional<String> decryptFilePath(byte[] encryptedPath, PlanArchiveSpec planArchiveSpec) {
        try {
            return Optional.of(new String(planArchiveSpec.getCipherPair().decrypt(encryptedPath), StandardCharsets.UTF_8));
        } catch (CryptoException e) {
            log.debug("Unable to decrypt path", e);
            return Optional.empty();
        }
    }
}
