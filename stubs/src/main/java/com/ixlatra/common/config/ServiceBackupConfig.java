// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.event.Event;
import com.renrilin.utils.OsPatternList;

/**
 * The backup section of the service config: the backup engine's own config, bandwidth, alert and
 * network settings.
 */
public class ServiceBackupConfig {

    public static final class Events {

        private Events() {
        }

        public static class BackupAlertSettingModifiedEvent extends Event {
            public BackupAlertSettingModifiedEvent() {
                super(null);
            }
        }

        public static class BandwidthRateModifiedEvent extends Event {
            public BandwidthRateModifiedEvent() {
                super(null);
            }
        }

        public static class BatteryPercentModifiedEvent extends Event {
            public BatteryPercentModifiedEvent() {
                super(null);
            }
        }

        public static class InboundRunWindowModifiedEvent extends Event {
            public InboundRunWindowModifiedEvent() {
                super(null);
            }
        }

        public static class NetworkModifiedEvent extends Event {
            public NetworkModifiedEvent() {
                super(null);
            }

            /** The line logged when the event is handled: which network setting changed. */
            public String getInfoMessage() {
                return getName() + ": network setting modified";
            }
        }

        public static class NetworkExcludeModifiedEvent extends NetworkModifiedEvent {
        }

        public static class NetworkOverridesModifiedEvent extends NetworkModifiedEvent {
        }
    }

    public final BackupConfig backup = new BackupConfig();

    public final ServiceConfig.EnumItem<CPRule.BackupStatus> backupStatus =
            new ServiceConfig.EnumItem<>(CPRule.BackupStatus.class, CPRule.BackupStatus.SAFE);

    /** Rates in KB per second; 0 leaves the bandwidth unlimited. */
    public final ConfigItem<Float> highBandwidthRate = new ConfigItem<>(0f);
    public final ConfigItem<Float> lowBandwidthRate = new ConfigItem<>(0f);
    public final ConfigItem<Float> lanHighBandwidthRate = new ConfigItem<>(0f);
    public final ConfigItem<Float> lanLowBandwidthRate = new ConfigItem<>(0f);
    public final ConfigItem<Integer> lanTcpTrafficClass = new ConfigItem<>(0);
    public final ConfigItem<Boolean> tcpNoDelay = new ConfigItem<>(true);
    public final ConfigItem<RunWindow> inboundRunWindow = new ConfigItem<>(null);
    public final ConfigItem<OsPatternList> networkInterfacesExcluded = new ConfigItem<>(null);
    public final ConfigItem<String> lanNetworks = new ConfigItem<>(null);
    public final ConfigItem<String> wanNetworks = new ConfigItem<>(null);
    public final ConfigItem<Integer> minimumBatteryPercent = new ConfigItem<>(20);
    public final ConfigItem<OsPatternList> hiddenFiles = new ConfigItem<>(new OsPatternList());

    public final ConfigItem<String> notifyDeliveryTime = new ConfigItem<>(null);
    public final ConfigItem<Boolean> warningEmailEnabled = new ConfigItem<>(true);
    public final ConfigItem<Integer> minutesUntilWarning = new ConfigItem<>(3 * 24 * 60);
    public final ConfigItem<Boolean> severeEmailEnabled = new ConfigItem<>(true);
    public final ConfigItem<Integer> minutesUntilSevere = new ConfigItem<>(5 * 24 * 60);
    public final ConfigItem<Boolean> backupStatusEmailEnabled = new ConfigItem<>(false);
    public final ConfigItem<Integer> backupStatusEmailFreqInMinutes = new ConfigItem<>(7 * 24 * 60);

    public BackupConfig getBackupConfig() {
        return backup;
    }
}
