// Stand-in for the vendor's data extraction library, written from its callers: encrypted data, or the failure to make it.
package com.renrilin.dataextraction;

public final class DataEncryptionResult {

    static final DataEncryptionResult UNSUCCESSFUL = new DataEncryptionResult(null);

    private final byte[] encryptedData;

    DataEncryptionResult(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public boolean isSuccessful() {
        return encryptedData != null;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
