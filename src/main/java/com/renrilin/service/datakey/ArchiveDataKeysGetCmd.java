/*
 * Rebuilds an ArchiveDataKeys from four entries in authorized storage. The type is parsed from
 * text and the data key from raw bytes. The two encrypted keys are read from UTF-8 text with
 * different encryption types. A missing entry leaves its key null instead of failing, and an
 * unparseable type falls back to AccountPassword. Storage is field-injected for the no-arg
 * constructor or passed directly to the other one.
 */
package com.renrilin.service.datakey;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyEncryptionType;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKeySerializer;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.utils.Utf8;

import java.util.Optional;

import javax.inject.Inject;

public class ArchiveDataKeysGetCmd extends ClientCmd<ArchiveDataKeys> {

    private static final Logger log = LoggerFactory.getLogger(ArchiveDataKeysGetCmd.class);

    public static final String TYPE = "ArchiveSecurityKeyType";

    public static final String DATA_KEY = "ArchiveDataKey";

    public static final String SECURE_DATA_KEY = "ArchiveSecureDataKey";

    public static final String SECURE_DATA_KEY_QA = "ArchiveSecureDataKeyQA";

    /**
     * Must be set, by injection or the second constructor, before exec runs.
     */
    @Inject
    private AuthorizedStorageService storage;

    public ArchiveDataKeysGetCmd() {
    }

    public ArchiveDataKeysGetCmd(final AuthorizedStorageService storage) {
        this.storage = storage;
    }

    @Override
    public ArchiveDataKeys exec() throws CommandException {
        // Two fallbacks to AccountPassword: typeString defaults to its name when the entry is
        // missing, and this value stays when fromString throws.
        SecurityKeyType type = SecurityKeyType.AccountPassword;
        final String typeString = storage.getPropertyString(TYPE).orElse(SecurityKeyType.AccountPassword.name());
        try {
            type = SecurityKeyType.fromString(typeString);
        } catch (final Exception e) {
            log.warn("Unknown SecurityKeyType {}, defaulting to AccountPassword.", typeString);
        }
        Optional<byte[]> bytes = null;
        IArchiveKey dataKey = null;
        bytes = storage.getPropertyBytes(DATA_KEY);
        if (bytes.isPresent()) {
            // Raw bytes are read as V1 key material without metadata.
            final IArchiveKeyAbstractFactory abstractFactory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IArchiveKeyFactory factory = abstractFactory.createArchiveKeyFactory();
            dataKey = factory.createWithoutMetadata(bytes.get());
        }
        IEncryptedArchiveKey secureDataKey = null;
        bytes = storage.getPropertyBytes(SECURE_DATA_KEY);
        if (bytes.isPresent()) {
            final IArchiveKeyAbstractFactory abstractFactory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IEncryptedArchiveKeySerializer serializer = abstractFactory.createEncryptedArchiveKeySerializer();
            // Stored as UTF-8 text and read as PASSWORD_BASED, while the QA key below uses
            // RECOVERY_BASED.
            secureDataKey = serializer.deserialize(ArchiveKeyEncryptionType.PASSWORD_BASED, Utf8.newString(bytes.get()));
        }
        IEncryptedArchiveKey secureDataKeyQA = null;
        bytes = storage.getPropertyBytes(SECURE_DATA_KEY_QA);
        if (bytes.isPresent()) {
            final IArchiveKeyAbstractFactory abstractFactory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IEncryptedArchiveKeySerializer serializer = abstractFactory.createEncryptedArchiveKeySerializer();
            secureDataKeyQA = serializer.deserialize(ArchiveKeyEncryptionType.RECOVERY_BASED, Utf8.newString(bytes.get()));
        }
        // Any mix of null keys can result, depending on which entries were present.
        return new ArchiveDataKeys(type, dataKey, secureDataKey, secureDataKeyQA);
    }

}
