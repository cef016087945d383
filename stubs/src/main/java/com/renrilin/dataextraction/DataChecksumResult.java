// Stand-in for the vendor's data extraction library, written from its callers: the MD5 and SHA-256 of some source data.
package com.renrilin.dataextraction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;

public final class DataChecksumResult {

    private final MD5Value md5;
    private final SHA256Value sha256;

    DataChecksumResult(MD5Value md5, SHA256Value sha256) {
        this.md5 = md5;
        this.sha256 = sha256;
    }

    public boolean isSuccessful() {
        return md5 != null && sha256 != null;
    }

    public MD5Value getMd5() {
        return md5;
    }

    public SHA256Value getSha256() {
        return sha256;
    }
}
