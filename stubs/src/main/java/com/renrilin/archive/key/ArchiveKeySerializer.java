// Stand-in for the vendor's archive key library, written from its callers: the text forms of V1 archive keys.
package com.renrilin.archive.key;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A key is the Base64 of its raw bytes, with "custom:" in front when a custom key keeps its
 * metadata. A password-based encrypted key is the Base64 of its sealed bytes; a recovery-based one
 * is the Base64 of its question, ":", then the Base64 of its sealed bytes.
 */
final class ArchiveKeySerializer implements IArchiveKeySerializer, IArchiveKeyValidator, IEncryptedArchiveKeySerializer {

    private static final String CUSTOM_PREFIX = "custom:";

    @Override
    public String serialize(IArchiveKey key) {
        return serialize(key, false);
    }

    @Override
    public String serialize(IArchiveKey key, boolean includeMetadata) {
        boolean custom = includeMetadata && key instanceof ArchiveKey archiveKey && archiveKey.isCustom();
        return (custom ? CUSTOM_PREFIX : "") + Base64.getEncoder().encodeToString(key.getRawKey());
    }

    /**
     * Throws IllegalArgumentException for text that is not a serialized key.
     */
    @Override
    public IArchiveKey deserialize(String serializedKey) {
        boolean custom = serializedKey.startsWith(CUSTOM_PREFIX);
        String encoded = custom ? serializedKey.substring(CUSTOM_PREFIX.length()) : serializedKey;
        return new ArchiveKey(Base64.getDecoder().decode(encoded.trim()), custom);
    }

    @Override
    public boolean isValid(String serializedKey) {
        try {
            return serializedKey != null && deserialize(serializedKey).getLength() == ArchiveKey.KEY_LENGTH;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public String serialize(IEncryptedArchiveKey key) {
        EncryptedArchiveKey encryptedKey = (EncryptedArchiveKey) key;
        String sealed = Base64.getEncoder().encodeToString(encryptedKey.getSealed());
        if (encryptedKey.getType() == ArchiveKeyEncryptionType.RECOVERY_BASED) {
            return Base64.getEncoder().encodeToString(key.getRecoveryQuestion().get().getBytes(StandardCharsets.UTF_8)) + ":"
                    + sealed;
        }
        return sealed;
    }

    @Override
    public IEncryptedArchiveKey deserialize(ArchiveKeyEncryptionType type, String serializedKey) {
        String question = null;
        String sealed = serializedKey.trim();
        if (type == ArchiveKeyEncryptionType.RECOVERY_BASED) {
            int separator = sealed.indexOf(':');
            question = new String(Base64.getDecoder().decode(sealed.substring(0, separator)), StandardCharsets.UTF_8);
            sealed = sealed.substring(separator + 1);
        }
        return new EncryptedArchiveKey(type, question, Base64.getDecoder().decode(sealed));
    }
}
