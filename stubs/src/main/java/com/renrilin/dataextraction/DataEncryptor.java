// Stand-in for the vendor's data extraction library, written from its callers: encrypts file paths with the plan's cipher.
package com.renrilin.dataextraction;

import com.renrilin.crypto.CryptoException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class DataEncryptor {

    private static final Logger log = LoggerFactory.getLogger(DataEncryptor.class, "V3E::");

    /**
     * Encrypts the UTF-8 absolute path; DataDecryptor reverses it.
     */
    public DataEncryptionResult encryptFilePath(File file, PlanArchiveSpec planArchiveSpec) {
        try {
            byte[] path = file.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
            return new DataEncryptionResult(planArchiveSpec.getCipherPair().encrypt(path));
        } catch (CryptoException e) {
            log.warn("Unable to encrypt path of file={}", file, e);
            return DataEncryptionResult.UNSUCCESSFUL;
        }
    }
}
