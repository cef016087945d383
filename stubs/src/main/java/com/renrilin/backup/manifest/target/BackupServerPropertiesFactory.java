// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest.target;

import java.util.Properties;

/** Makes the archive properties of a set of properties (e.g. as the UI sent them back). */
public class BackupServerPropertiesFactory {

    public ITargetArchiveProperties create(Properties properties) {
        return new TargetArchiveProperties(properties);
    }
}
