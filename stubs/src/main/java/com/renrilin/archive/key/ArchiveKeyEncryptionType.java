// Stand-in for the vendor's archive key library, written from its callers: what an encrypted archive key is locked with.
package com.renrilin.archive.key;

public enum ArchiveKeyEncryptionType {
    PASSWORD_BASED,
    RECOVERY_BASED
}
