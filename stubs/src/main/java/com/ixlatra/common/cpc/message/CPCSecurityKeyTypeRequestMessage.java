// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.archive.key.IEncryptedArchiveKey;

/**
 * Sends the authority the new encrypted data keys of this device.
 */
public class CPCSecurityKeyTypeRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private IEncryptedArchiveKey secureDataKey;
    private IEncryptedArchiveKey secureDataKeyQA;

    public CPCSecurityKeyTypeRequestMessage() {
    }

    public CPCSecurityKeyTypeRequestMessage(IEncryptedArchiveKey secureDataKey, IEncryptedArchiveKey secureDataKeyQA) {
        this.secureDataKey = secureDataKey;
        this.secureDataKeyQA = secureDataKeyQA;
    }

    public IEncryptedArchiveKey getSecureDataKey() {
        return secureDataKey;
    }

    public IEncryptedArchiveKey getSecureDataKeyQA() {
        return secureDataKeyQA;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[]";
    }
}
