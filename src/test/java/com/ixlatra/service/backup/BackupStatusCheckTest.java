package com.ixlatra.service.backup;

import static com.ixlatra.service.Unconstructed.allocate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule.BackupStatus;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.ServiceModelService;
import com.ixlatra.service.ui.UIController;
import com.renrilin.service.IApiClientRuntime;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Backup alerts: on each change of the backup status the check raises the warning or
 * severe alert, replacing the other, and records the new status; no change, no work.
 */
class BackupStatusCheckTest {

    private final App app = new App();
    private final Backup backup = allocate(Backup.class);
    private final BackupStatusCheck check = new BackupStatusCheck(backup, app);
    private final AlertModel alerts = app.model.getAlerts();

    @Test
    void eachStatusChangeLeavesOnlyTheAlertOfTheNewStatus() {
        int[] notified = {0};
        alerts.addObserver(model -> notified[0]++);
        backup.app = app;
        backup.lastBackup = 1_600_000_000_000L;

        backup.status = BackupStatus.WARNING;
        assertTrue(check.performCheck());
        assertEquals(List.of(BackupWarningAlert.class), types());
        assertEquals(BackupStatus.WARNING, app.config.serviceBackup.backupStatus.get());
        assertEquals(1, notified[0]);
        assertEquals(1, app.ui.statsSent);

        backup.status = BackupStatus.SEVERE;
        check.performCheck();
        IAlert severe = alerts.get(BackupSevereAlert.GUID);
        assertInstanceOf(BackupSevereAlert.class, severe);
        assertEquals(1_600_000_000_000L, severe.getHistoryMessageObjects()[0]);
        assertNull(alerts.get(BackupWarningAlert.GUID));
        assertTrue(alerts.isNewDesktopAlert());

        // The same status again: nothing is redone, not even after the user removed the alert.
        alerts.remove(BackupSevereAlert.GUID);
        check.performCheck();
        assertEquals(List.of(), types());
        assertEquals(2, notified[0]);

        backup.status = BackupStatus.SAFE;
        alerts.add(new BackupWarningAlert(1L)); // a stale one
        check.performCheck();
        assertEquals(List.of(), types());
        assertEquals(BackupStatus.SAFE, app.config.serviceBackup.backupStatus.get());
        assertEquals(3, app.ui.statsSent);
    }

    private List<Class<?>> types() {
        return alerts.list().stream().<Class<?>>map(Object::getClass).toList();
    }

    /** The config, an uninitialized model (its save is refused) and a UI with no session. */
    private static final class App extends CPService {
        final ServiceConfig config = new ServiceConfig(null, Path.of("conf"), "test");
        final ServiceModel model = ServiceModel.create();
        final Ui ui = allocate(Ui.class);

        App() {
            try {
                Field f = ServiceModel.class.getDeclaredField("serviceModelService");
                f.setAccessible(true);
                f.set(model, allocate(ServiceModelService.class));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public IApiClientRuntime getRuntime() {
            return null;
        }

        @Override
        public ServiceConfig getConfig() {
            return config;
        }

        @Override
        public ServiceModel getModel() {
            return model;
        }

        @Override
        public void saveConfig() {
        }

        @Override
        public UIController getUI() {
            return ui;
        }
    }

    /** Made without its constructor, which needs the whole running service. */
    private static final class Ui extends UIController {
        int statsSent;

        private Ui() {
            super(null, null, null);
        }

        @Override
        public void sendBackupStatsSummary() {
        }

        @Override
        public void sendAllBackupStats() {
            statsSent++;
        }
    }

    /** Reports the status and the last backup time the status is judged from. */
    private static final class Backup extends BackupController {
        CPService app;
        BackupStatus status;
        long lastBackup;

        private Backup() {
            super((CPService) null, null, null, null, null);
        }

        @Override
        public BackupStatus determineCurrentBackupStatus() {
            return status;
        }

        @Override
        public long getLastBackupTimestamp() {
            return lastBackup;
        }

        @Override
        public CPService getApp() {
            return app;
        }
    }
}
