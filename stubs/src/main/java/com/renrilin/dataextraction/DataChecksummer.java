// Stand-in for the vendor's data extraction library, written from its callers: source checksums of blocks, directories and whole files. Every plan uses plain MD5 and SHA-256.
package com.renrilin.dataextraction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.util.MD5DigestPool;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public final class DataChecksummer {

    private DataChecksummer() {
    }

    /**
     * Reads the remaining bytes without moving the buffer's position.
     */
    public static DataChecksumResult sourceBlockChecksum(ByteBuffer block, PlanArchiveSpec planArchiveSpec) {
        ByteBuffer data = block.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return sourceBlockChecksum(bytes, planArchiveSpec);
    }

    public static DataChecksumResult sourceBlockChecksum(byte[] block, PlanArchiveSpec planArchiveSpec) {
        try {
            return new DataChecksumResult(new MD5Value(MessageDigest.getInstance("MD5").digest(block)),
                    new SHA256Value(MessageDigest.getInstance("SHA-256").digest(block)));
        } catch (GeneralSecurityException e) {
            return new DataChecksumResult(null, null);
        }
    }

    /**
     * A directory has no content, so its checksums are those of its path.
     */
    public static DataChecksumResult sourceFileChecksumForDirectory(String path, PlanArchiveSpec planArchiveSpec) {
        return sourceBlockChecksum(path.getBytes(StandardCharsets.UTF_8), planArchiveSpec);
    }

    public static DataChecksumHandle newDataChecksumHandle(MessageDigest sha256, MD5DigestPool.DigestWrapper md5) {
        return new DataChecksumHandle(sha256, md5);
    }
}
