package com.renrilin.bandwidth;

import static com.ixlatra.service.Unconstructed.allocate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager.ServiceType;
import com.renrilin.messaging.ISession;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingScope;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.Time;
import com.lorbetec.service.settings.SettingValue;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Bandwidth limits as the service asks for them: the manager built and started as
 * CPService does, its three limits reading the service config, the general settings and the
 * settings notifications on the event bus. Site beats schedule, which beats LAN/WAN.
 */
class BandwidthDatarateServiceManagerTest {

    private static final String WEEK_9_TO_17 = "{" + day("mon", true) + "," + day("tue", true) + "," + day("wed", true)
            + "," + day("thu", true) + "," + day("fri", true) + "," + day("sat", false) + "," + day("sun", false) + "}";

    private final App app = new App();
    private final BandwidthDatarateServiceManager manager = new BandwidthDatarateServiceManager(app);

    @AfterEach
    void stop() {
        manager.stopService();
        DateTimeUtils.setCurrentMillisSystem();
        Time.resetNow();
    }

    @Test
    void lanWanRatesComeFromTheConfigInKilobytesPerSecond() {
        app.config.serviceBackup.lowBandwidthRate.setValue(50f);
        app.config.serviceBackup.highBandwidthRate.setValue(0.5f);
        assertEquals(0, manager.getUserPresentBandwidth(), "unlimited while stopped");
        manager.startService();

        assertEquals(ServiceType.LAN_WAN, manager.getActiveBandwidthRateServiceType());
        assertEquals(51200, manager.getUserPresentBandwidth());
        assertEquals(512, manager.getUserAwayBandwidth());

        // A change reaches the backup controller, which asks again; a negative rate means a quarter
        // of the average send rate, at least 16 KB/s.
        app.config.serviceBackup.lowBandwidthRate.setValue(-1f);
        assertEquals(1, app.backup.idleChecks);
        app.backup.averageSendRate = 100_000;
        assertEquals(25_000, manager.getUserPresentBandwidth());
        app.backup.averageSendRate = 40_000;
        assertEquals(16_384, manager.getUserPresentBandwidth());

        manager.stopService();
        app.config.serviceBackup.highBandwidthRate.setValue(1f);
        assertEquals(1, app.backup.idleChecks, "no listener after stop");
    }

    @Test
    void theScheduleAppliesWanRatesByPeakHoursOnceEnabled() {
        app.settings.put("device_network_utilization_schedule_enabled", "true");
        app.settings.put("device_network_utilization_schedule", WEEK_9_TO_17);
        // userIsPresent/userIsAway are kilobits per second; the older active/idle kilobytes.
        app.settings.put("device_network_utilization_schedule_rate", "{"
                + "\"peak\": {\"lan\": {\"userIsPresent\": 8, \"userIsAway\": 8},"
                + "          \"wan\": {\"userIsPresent\": 800, \"userIsAway\": \"1600\"}},"
                + "\"offPeak\": {\"lan\": {\"userIsPresent\": 8, \"userIsAway\": 8},"
                + "             \"wan\": {\"active\": 100, \"idle\": 0}}}");
        manager.startService();
        assertEquals(ServiceType.SCHEDULE, manager.getActiveBandwidthRateServiceType());

        at(new LocalDateTime(2026, 12, 14, 9, 0)); // a Monday, peak hours start
        assertEquals(100_000, manager.getUserPresentBandwidth());
        assertEquals(200_000, manager.getUserAwayBandwidth());
        at(new LocalDateTime(2026, 12, 14, 17, 0, 1));
        assertEquals(102_400, manager.getUserPresentBandwidth());
        assertEquals(0, manager.getUserAwayBandwidth());
        at(new LocalDateTime(2026, 12, 19, 10, 0)); // Saturday is not in the schedule
        assertEquals(102_400, manager.getUserPresentBandwidth());
    }

    @Test
    void settingsNotificationsChangeTheScheduleUnlessInvalid() {
        manager.startService();
        at(new LocalDateTime(2026, 12, 14, 10, 0));
        notify("device_network_utilization_schedule_enabled", "true",
                "device_network_utilization_schedule_rate", "{"
                        + "\"peak\": {\"lan\": {\"userIsPresent\": 1, \"userIsAway\": 1}, \"wan\": {\"userIsPresent\": 80, \"userIsAway\": 80}},"
                        + "\"offPeak\": {\"lan\": {\"userIsPresent\": 1, \"userIsAway\": 1}, \"wan\": {\"userIsPresent\": 8, \"userIsAway\": 8}}}");
        assertEquals(ServiceType.SCHEDULE, manager.getActiveBandwidthRateServiceType());
        assertEquals(10_000, manager.getUserPresentBandwidth(), "default peak hours: weekdays 9 to 17");
        // Every settings notification has the site and the schedule limit ask the backup
        // controller again.
        assertEquals(2, app.backup.idleChecks);

        // Rejected: a day missing, a window across midnight, rates with both key generations.
        notify("device_network_utilization_schedule", WEEK_9_TO_17.replace("," + day("sun", false), "").replace("09:00", "11:00"));
        notify("device_network_utilization_schedule", WEEK_9_TO_17.replace(day("mon", true),
                "\"mon\": {\"included\": true, \"startTimeOfDay\": \"22:00\", \"endTimeOfDay\": \"06:00\"}"));
        notify("device_network_utilization_schedule_rate", "{"
                + "\"peak\": {\"lan\": {\"userIsPresent\": 1, \"userIsAway\": 1}, \"wan\": {\"active\": 1, \"userIsPresent\": 1, \"userIsAway\": 1}},"
                + "\"offPeak\": {\"lan\": {\"userIsPresent\": 1, \"userIsAway\": 1}, \"wan\": {\"userIsPresent\": 1, \"userIsAway\": 1}}}");
        assertEquals(10_000, manager.getUserPresentBandwidth());

        notify("device_network_utilization_schedule", WEEK_9_TO_17.replace("09:00", "11:00"));
        assertEquals(1_000, manager.getUserPresentBandwidth(), "10:00 is now off-peak");

        notify("device_network_utilization_schedule_enabled", "false");
        assertEquals(ServiceType.LAN_WAN, manager.getActiveBandwidthRateServiceType());
    }

    @Test
    void sitesMatchTheClientNetworkAndTheBackupDestination() {
        app.settings.put("device_network_utilization_schedule_enabled", "true");
        app.settings.put("device_network_utilization_sites", """
                {"enabled": true, "scheduleEnabled": true, "defaultTimeZone": "UTC",
                 "defaultSchedule": {"days": {"MON": {"included": true, "startTimeOfDay": "09:00", "endTimeOfDay": "17:00"}}},
                 "defaultSite":     {"lanRate": {"userPresentKilobitsPerSecond": 1, "userAwayKilobitsPerSecond": 1},
                                     "wanRate": {"userPresentKilobitsPerSecond": 8, "userAwayKilobitsPerSecond": 16}},
                 "defaultPeakSite": {"lanRate": {"userPresentKilobitsPerSecond": 1, "userAwayKilobitsPerSecond": 1},
                                     "wanRate": {"userPresentKilobitsPerSecond": 4, "userAwayKilobitsPerSecond": 4}},
                 "sites": [
                   {"name": "off", "enabled": false, "clientNetworks": ["127.0.0.0/8"],
                    "siteRate": {"userPresentKilobitsPerSecond": 1, "userAwayKilobitsPerSecond": 1}},
                   {"name": "office", "enabled": true, "clientNetworks": ["127.0.0.0/24", "127.0.2.7"],
                    "siteRate": {"userPresentKilobitsPerSecond": 400, "userAwayKilobitsPerSecond": 800},
                    "destinations": [{"destinationUids": [42],
                                      "destinationRate": {"userPresentKilobitsPerSecond": 80, "userAwayKilobitsPerSecond": 160}}]}]}
                """);
        app.computer.setAddress("127.0.0.5");
        manager.startService();
        Time.setNow(new Date(new LocalDateTime(2026, 12, 14, 10, 0).toDateTime(org.joda.time.DateTimeZone.UTC).getMillis()));

        assertEquals(ServiceType.SITE, manager.getActiveBandwidthRateServiceType());
        assertEquals(50_000, manager.getUserPresentBandwidth(), "site rate; the site has no schedule of its own");
        assertEquals(100_000, manager.getUserAwayBandwidth());

        Computer target = new Computer(7);
        target.setDestinationGuid(42L);
        app.backup.target = target;
        assertEquals(10_000, manager.getUserPresentBandwidth(), "destination rate");
        target.setDestinationGuid(43L);
        assertEquals(50_000, manager.getUserPresentBandwidth());

        app.computer.setAddress("127.0.2.7");
        assertEquals(50_000, manager.getUserPresentBandwidth(), "a single address matches too");

        // No site matches: the default WAN rate, the peak one during the default schedule's hours.
        app.computer.setAddress("127.0.1.5");
        assertEquals(500, manager.getUserPresentBandwidth());
        Time.setNow(new Date(new LocalDateTime(2026, 12, 14, 17, 0).toDateTime(org.joda.time.DateTimeZone.UTC).getMillis()));
        assertEquals(1_000, manager.getUserPresentBandwidth());
        assertEquals(2_000, manager.getUserAwayBandwidth());
    }

    @Test
    void aPublicAddressWithAPortMatchesASiteWhoseClientNetworkIsARange() {
        app.settings.put("device_network_utilization_schedule_enabled", "true");
        app.settings.put("device_network_utilization_sites", """
                {"enabled": true, "defaultSite": {"lanRate": {"userPresentKilobitsPerSecond": 1, "userAwayKilobitsPerSecond": 1},
                                                  "wanRate": {"userPresentKilobitsPerSecond": 8, "userAwayKilobitsPerSecond": 16}},
                 "sites": [{"name": "office", "enabled": true, "clientNetworks": ["127.0.0.0/24"],
                            "siteRate": {"userPresentKilobitsPerSecond": 400, "userAwayKilobitsPerSecond": 800}}]}
                """);
        app.computer.setAddress("10.9.9.9");
        app.computer.setPublicAddress("127.0.0.5:4242");
        manager.startService();

        assertEquals(50_000, manager.getUserPresentBandwidth(), "site rate");
    }

    private static String day(String day, boolean included) {
        return "\"" + day + "\": {\"included\": " + included + ", \"startTimeOfDay\": \"09:00\", \"endTimeOfDay\": \"17:00\"}";
    }

    private static void at(LocalDateTime localTime) {
        DateTimeUtils.setCurrentMillisFixed(localTime.toDateTime().getMillis());
    }

    /** What SettingsManager posts when the authority changes general settings. */
    private void notify(String... keysAndValues) {
        SettingsUpdateNotification.SettingsUpdateNotificationBuilder builder = SettingsUpdateNotification.newBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            app.settings.put(keysAndValues[i], keysAndValues[i + 1]);
            builder.settingUpdated(new SettingValue(keysAndValues[i], keysAndValues[i + 1], SettingScope.DEVICE));
        }
        app.eventBus.post(builder.build());
    }

    /**
     * The service parts the limits reach: a real config, settings read as SettingsManager reads
     * them, a real event bus. The backup and peer controllers are made without their constructors
     * (which need the whole running service); only what the limits call on them is set.
     */
    private static final class App extends CPService {
        final ServiceConfig config = new ServiceConfig(null, Path.of("conf"), "test");
        final Map<String, String> settings = new HashMap<>();
        final EventBus eventBus = new EventBus();
        final Computer computer = new Computer(1);
        final Backup backup = allocate(Backup.class);
        final Peer peer = allocate(Peer.class);

        @Override
        public ServiceConfig getConfig() {
            return config;
        }

        @Override
        public ISettingsManager getSettingsManager() {
            return new ISettingsManager() {
                @Override
                public <T> T getGeneralSetting(SettingDefinition<T> definition) {
                    String value = settings.get(definition.getName());
                    return value == null ? definition.getDefaultValue() : definition.getValue(value);
                }

                @Override
                public <T> T getBackupSetSetting(SettingDefinition<T> definition, long backupSetId) {
                    return getGeneralSetting(definition);
                }

                @Override
                public void retrieveSettingsFromAuthority() {
                }
            };
        }

        @Override
        public EventBus getEventBus() {
            return eventBus;
        }

        @Override
        public BackupController getBackupController() {
            return backup;
        }

        @Override
        public PeerController getPeer() {
            return peer;
        }

        @Override
        public Computer getMyComputer() {
            return computer;
        }
    }

    private static final class Backup extends BackupController {
        int idleChecks;
        double averageSendRate;
        Computer target;

        private Backup() {
            super((CPService) null, null, null, null, null);
        }

        @Override
        public void idleCheck() {
            idleChecks++;
        }

        @Override
        public double getAverageSendRate() {
            return averageSendRate;
        }

        @Override
        public Computer getCurrentBackupTargetComputer() {
            return target;
        }
    }

    private static final class Peer extends PeerController {
        private Peer() {
            super(null, null, null);
        }

        @Override
        public ISession getSessionForComputer(Computer computer) {
            return null; // not connected
        }
    }
}
