// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import com.ixlatra.common.MigrationToolType;
import com.renrilin.config.ConfigItem;

/**
 * The migration section of the service config: whether settings are migrated, with which tool
 * and how.
 */
public class MigrationConfig {

    public final ConfigItem<Boolean> migrationEnabled = new ConfigItem<>(false);
    public final ConfigItem<String> migrationToolType = new ConfigItem<>(MigrationToolType.USMT.name());
    public final ConfigItem<Integer> migrationFrequency = new ConfigItem<>(null);
    public final ConfigItem<String> migrationCmdLineArgsScanState = new ConfigItem<>(null);
    public final ConfigItem<String> migrationCmdLineArgsLoadState = new ConfigItem<>(null);
}
