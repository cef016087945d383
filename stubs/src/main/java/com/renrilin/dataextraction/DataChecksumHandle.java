// Stand-in for the vendor's data extraction library, written from its callers: checksums a file pushed to it in pieces.
package com.renrilin.dataextraction;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.util.MD5DigestPool;

import java.security.MessageDigest;

public final class DataChecksumHandle {

    private final MessageDigest sha256;
    private final MD5DigestPool.DigestWrapper md5;

    DataChecksumHandle(MessageDigest sha256, MD5DigestPool.DigestWrapper md5) {
        this.sha256 = sha256;
        this.md5 = md5;
    }

    public void push(byte[] bytes, int length) {
        sha256.update(bytes, 0, length);
        md5.update(bytes, 0, length);
    }

    /**
     * The checksums of everything pushed. Every plan uses plain digests.
     */
    public DataChecksumResult digest(PlanArchiveSpec planArchiveSpec) {
        return new DataChecksumResult(md5.digest(), new SHA256Value(sha256.digest()));
    }
}
