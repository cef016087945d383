// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.identity;

/** The kind of a backup set; the key is its name in settings and messages. */
public enum BackupSetType {
    BACKUP("backup");

    private final String key;

    BackupSetType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The type with this key (or name), in any case. */
    public static BackupSetType fromString(String value) {
        for (BackupSetType type : values()) {
            if (type.key.equalsIgnoreCase(value.trim()) || type.name().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown backup set type " + value);
    }
}
