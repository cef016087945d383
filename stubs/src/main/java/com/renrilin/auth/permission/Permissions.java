// Stand-in for the vendor's auth library, written from its callers: the names of licence permissions.
package com.renrilin.auth.permission;

public final class Permissions {

    private Permissions() {
    }

    public static final class Backup {
        public static final String BACKUP = "backup.backup";
        public static final String HOSTED = "backup.hosted";
        public static final String ADVANCED_SETTINGS = "backup.advancedSettings";

        private Backup() {
        }
    }

    public static final class Cpd {
        public static final String RESTORE = "cpd.restore";

        private Cpd() {
        }
    }
}
