package com.renrilin.backup.exclusions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorbetec.service.settings.SettingValue;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.path.ScanStatsV3;
import com.renrilin.io.path.Path;
import com.renrilin.keys.BackupSetId;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingScope;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.SettingDefinition;
import com.google.common.eventbus.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceCodeExclusionServiceImplTest {

    @TempDir
    File dir;

    private final BackupConfig config = new BackupConfig();
    private final BackupSetId secondSet = config.backupSets.addNewBackupSet("second").getBackupSetId().get();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final EventBus systemEventBus = new EventBus();
    private SourceCodeExclusionServiceImpl service;

    private final ISettingsManager settings = new ISettingsManager() {
        @Override
        public <T> T getGeneralSetting(SettingDefinition<T> settingDefinition) {
            throw new UnsupportedOperationException();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getBackupSetSetting(SettingDefinition<T> settingDefinition, long backupSetId) {
            return (T) enabled.getOrDefault(settingDefinition.getName() + "@" + backupSetId, false);
        }

        @Override
        public void retrieveSettingsFromAuthority() {
        }
    };

    /** The backup manager only hands the service its config here. */
    private final BackupManager backupManager = new BackupManager(
            new BackupManagerContext(null, null, config, null, null, null, null, null, null, null)) {
        @Override public boolean isSourceBackupAllowed() { return false; }
        @Override public boolean isConfigValid() { return true; }
        @Override public void performBackupEntityCheck() { }
        @Override public boolean shouldUseV1Stats() { return false; }
        @Override public IScanStats getActiveScanStats(BackupSetId backupSetId) { return null; }
        @Override public ScanStatsV3 getV3ScanStats(BackupSetId backupSetId) { return null; }
        @Override public void setV3ScanStats(BackupSetId backupSetId, ScanStatsV3 scanStats) { }
        @Override public boolean missedScheduledDailyScan() { return false; }
    };

    private void enable(SourceCodeExclusionSettings setting, BackupSetId backupSetId, boolean on) {
        enabled.put(setting.getSetting().getName() + "@" + backupSetId.asPrimitive(), on);
    }

    private Path file(String relative) throws Exception {
        File f = new File(dir, relative);
        Files.createDirectories(f.getParentFile().toPath());
        Files.writeString(f.toPath(), "x");
        return new Path(f, false);
    }

    private void start() {
        service = new SourceCodeExclusionServiceImpl(settings, backupManager, systemEventBus);
        service.startAsync().awaitRunning();
    }

    @AfterEach
    void stop() {
        service.stopAsync().awaitTerminated();
    }

    @Test
    void excludesWhatLiesInAnEnabledRepositoryOfTheBackupSet() throws Exception {
        file("git/.git/config");
        file("svn/.svn/entries");
        file("hg/.hg/requires");
        Path inGit = file("git/src/deep/Main.java");
        Path inSvn = file("svn/a.txt");
        Path inHg = file("hg/b.txt");
        Path besideGit = file("git-notes/c.txt");
        Path gitWithoutConfig = file("plain/.git/HEAD");
        enable(SourceCodeExclusionSettings.GIT, BackupSetId.DEFAULT_ID, true);
        enable(SourceCodeExclusionSettings.MERCURIAL, BackupSetId.DEFAULT_ID, true);
        enable(SourceCodeExclusionSettings.SUBVERSION, secondSet, true);
        start();

        assertTrue(service.isExcluded(inGit, BackupSetId.DEFAULT_ID));
        assertTrue(service.isExcluded(new Path(new File(dir, "git"), true), BackupSetId.DEFAULT_ID));
        assertTrue(service.isExcluded(inHg, BackupSetId.DEFAULT_ID));
        assertFalse(service.isExcluded(inSvn, BackupSetId.DEFAULT_ID));
        assertFalse(service.isExcluded(besideGit, BackupSetId.DEFAULT_ID));
        assertFalse(service.isExcluded(gitWithoutConfig, BackupSetId.DEFAULT_ID));

        assertTrue(service.isExcluded(inSvn, secondSet));
        assertFalse(service.isExcluded(inGit, secondSet));
        assertFalse(service.isExcluded(inGit, BackupSetId.of(99L)));
    }

    @Test
    void onlyAChangeOfASourceCodeSettingRebuildsTheExclusions() throws Exception {
        file("svn/.svn/entries");
        Path inSvn = file("svn/a.txt");
        start();
        assertFalse(service.isExcluded(inSvn, BackupSetId.DEFAULT_ID));

        enable(SourceCodeExclusionSettings.SUBVERSION, BackupSetId.DEFAULT_ID, true);
        systemEventBus.post(SettingsUpdateNotification.newBuilder()
                .settingUpdated(new SettingValue(new BooleanSetting("device_unrelated"), "true", SettingScope.SYSTEM)).build());
        assertFalse(service.isExcluded(inSvn, BackupSetId.DEFAULT_ID));

        systemEventBus.post(SettingsUpdateNotification.newBuilder()
                .settingUpdated(new SettingValue(SourceCodeExclusionSettings.SUBVERSION.getSetting(), "true", SettingScope.SYSTEM)).build());
        assertTrue(service.isExcluded(inSvn, BackupSetId.DEFAULT_ID));
    }
}
