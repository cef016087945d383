/*
 * Applies a partial update to the archive key settings held as storage properties. It reads the
 * current keys with ArchiveDataKeysGetCmd, compares each supplied value against them, writes only
 * what differs, then reads the keys again and returns that fresh view. A null key type, data key
 * or secure data key means "leave as is", while a null QA key means "remove". Switching the type
 * to CustomKey first removes all three stored keys. Secure keys are written only when the
 * requested type is not CustomKey, serialized with the V1 serializer. The injected runtime and
 * storage are used inside exec, so both must be injected before it runs.
 */
package com.renrilin.service.datakey;

import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKeySerializer;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.utils.Utf8;

import java.util.Objects;

import javax.inject.Inject;

public class ArchiveDataKeysUpdateApiCmd extends ApiClientCmd<ArchiveDataKeys> {

    private static final Logger log = LoggerFactory.getLogger(ArchiveDataKeysUpdateApiCmd.class, "KEYS:: UPDATE:: ");

    // all keys are optional
    private final SecurityKeyType securityKeyType;
    /**
     * Each of the four fields may be null; exec treats null differently for the QA key than for
     * the others.
     */
    private final IArchiveKey dataKey;
    private final IEncryptedArchiveKey secureDataKey;
    private final IEncryptedArchiveKey secureDataKeyQA;

    /**
     * Runs ArchiveDataKeysGetCmd twice per exec: once for the baseline before writing and once for
     * the result after it.
     */
    @Inject
    private IClientRuntimeService runtime;

    @Inject
    private AuthorizedStorageService storage;

    public ArchiveDataKeysUpdateApiCmd(SecurityKeyType securityKeyType, IArchiveKey dataKey,
            IEncryptedArchiveKey secureDataKey, IEncryptedArchiveKey secureDataKeyQA) {
        this.securityKeyType = securityKeyType;
        this.dataKey = dataKey;
        this.secureDataKey = secureDataKey;
        this.secureDataKeyQA = secureDataKeyQA;
    }

    @Override
    public ArchiveDataKeys exec() {
        // Every "changed" flag below compares against this snapshot, so all decisions reflect
        // storage as it was before any write in this call.
        final ArchiveDataKeys keys = runtime.run(new ArchiveDataKeysGetCmd());

        final boolean keyTypeChanged = securityKeyType != null && !Objects.equals(securityKeyType, keys.getSecurityKeyType());
        // With a null securityKeyType both custom and privatePassword are false, so such a call
        // takes the non-custom branch and may write secure keys whatever type is already stored.
        final boolean custom = Objects.equals(securityKeyType, SecurityKeyType.CustomKey);
        final boolean privatePassword = Objects.equals(securityKeyType, SecurityKeyType.PrivatePassword);
        final boolean dataKeyChanged = dataKey != null && !Objects.equals(dataKey, keys.getDataKey());
        final boolean sdkChanged = secureDataKey != null && !Objects.equals(secureDataKey, keys.getSecureDataKey());

        // secureDataKeyQA is optional, a value of null means that it should be cleared
        final boolean sdkQAChanged = !Objects.equals(secureDataKeyQA, keys.getSecureDataKeyQA());

        if (keyTypeChanged) {
            storage.setPropertyString("ArchiveSecurityKeyType", securityKeyType.name());

            // These removals come before the data key write, so a data key passed together with
            // CustomKey is written back afterwards rather than lost.
            if (custom) {
                // remove all stored key properties when switching to custom key
                storage.removeProperty("ArchiveDataKey");
                storage.removeProperty("ArchiveSecureDataKey");
                storage.removeProperty("ArchiveSecureDataKeyQA");
            }
            log.info("keyType changed from {} to {}", keys.getSecurityKeyType(), securityKeyType);
        }

        // The extra "keyTypeChanged && custom" case forces a write when the supplied key equals
        // the stored one. Example: stored key K, type set to CustomKey with dataKey K gives
        // dataKeyChanged false, but the removal above just deleted K, so it is stored again.
        if (dataKey != null && (dataKeyChanged || (keyTypeChanged && custom))) {
            storage.setPropertyBytes("ArchiveDataKey", dataKey.getRawKey());
            log.info("dataKey changed from checksum {} to {}", keys.getDataKey() != null ? keys.getDataKey().getHash()
                    : "none", dataKey != null ? dataKey.getHash() : "none");
        }

        if (!custom) {
            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IEncryptedArchiveKeySerializer serializer = factory
                    .createEncryptedArchiveKeySerializer();

            // only store a history message when keytype and datakey haven't changed AND keytype is privatepassword
            final boolean historyLog = !dataKeyChanged && !keyTypeChanged && privatePassword;
            if (sdkChanged) {
                // The secure key is stored as the UTF-8 bytes of its serialized string form, not
                // as raw key bytes.
                final String serializedKey = serializer.serialize(secureDataKey);
                storage.setPropertyBytes("ArchiveSecureDataKey", Utf8.getBytes(serializedKey));
                if (historyLog) {
                    HistoryLogger.info("History.securityKeyPasswordChanged");
                }
                log.info("secureDataKey changed from checksum {} to {}",
                        keys.getSecureDataKey() != null ? keys.getSecureDataKey().getHash() : "none", secureDataKey != null ? secureDataKey
                                .getHash() : "none");
            }
            if (sdkQAChanged) {
                if (secureDataKeyQA != null) {
                    final String serializedKey = serializer.serialize(secureDataKeyQA);
                    storage.setPropertyBytes("ArchiveSecureDataKeyQA", Utf8.getBytes(serializedKey));
                } else {
                    // delete the value, if there is one
                    storage.removeProperty("ArchiveSecureDataKeyQA");
                }
                if (historyLog) {
                    HistoryLogger.info("History.securityKeyQuestionAnswerChanged");
                }
                log.info("secureDataKeyQA changed from checksum {} to {}",
                        keys.getSecureDataKeyQA() != null ? keys.getSecureDataKeyQA().getHash() : "none", secureDataKeyQA != null ? secureDataKeyQA
                                .getHash() : "none");
            }
        }

        // Returning a fresh read rather than the arguments makes the result reflect what storage
        // holds after these writes.
        final ArchiveDataKeys updatedKeys = runtime.run(new ArchiveDataKeysGetCmd());
        // The full updated key set is logged only when at least one value was written or removed.
        if (keyTypeChanged || dataKeyChanged || sdkChanged || sdkQAChanged) {
            log.info(updatedKeys.toString());
        }

        return updatedKeys;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (dataKey == null ? 0 : dataKey.hashCode());
        result = prime * result + (secureDataKey == null ? 0 : secureDataKey.hashCode());
        result = prime * result + (secureDataKeyQA == null ? 0 : secureDataKeyQA.hashCode());
        result = prime * result + (securityKeyType == null ? 0 : securityKeyType.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ArchiveDataKeysUpdateApiCmd other = (ArchiveDataKeysUpdateApiCmd) obj;
        if (dataKey == null) {
            if (other.dataKey != null) {
                return false;
            }
        } else if (!dataKey.equals(other.dataKey)) {
            return false;
        }
        if (secureDataKey == null) {
            if (other.secureDataKey != null) {
                return false;
            }
        } else if (!secureDataKey.equals(other.secureDataKey)) {
            return false;
        }
        if (secureDataKeyQA == null) {
            if (other.secureDataKeyQA != null) {
                return false;
            }
        } else if (!secureDataKeyQA.equals(other.secureDataKeyQA)) {
            return false;
        }
        if (securityKeyType != other.securityKeyType) {
            return false;
        }
        return true;
    }

}
