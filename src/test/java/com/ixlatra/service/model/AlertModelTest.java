package com.ixlatra.service.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.AbstractAlert;
import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.renrilin.utils.Time;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Alerts: the rules of the service's alert list, which the UI reads through
 * AlertRequestMessage and the new-alert indicator through AlertCountMessage.
 */
class AlertModelTest {

    @Test
    void aLiveAlertIsKeptUntilReplacedOrRemovedAndTheNewFlagsFollowTheList() {
        AlertModel alerts = new AlertModel();
        BackupWarningAlert first = new BackupWarningAlert(1L);
        assertTrue(alerts.add(first));
        assertTrue(alerts.isNewAlert());
        assertTrue(alerts.isNewDesktopAlert());

        // A live alert with the same guid is kept; addReplace swaps it.
        BackupWarningAlert second = new BackupWarningAlert(2L);
        assertFalse(alerts.add(second));
        assertSame(first, alerts.get(BackupWarningAlert.GUID));
        assertTrue(alerts.addReplace(second));
        assertSame(second, alerts.get(BackupWarningAlert.GUID));

        alerts.add(new CustomAlert("authority.notice", "text", 0, 0));
        assertEquals(2, alerts.list().size());

        assertTrue(alerts.remove(BackupWarningAlert.GUID));
        assertFalse(alerts.remove(BackupWarningAlert.GUID));
        assertTrue(alerts.isNewAlert(), "one alert is left");
        assertTrue(alerts.remove("authority.notice"));
        assertFalse(alerts.isNewAlert());
        assertFalse(alerts.isNewDesktopAlert());
    }

    @Test
    void expiredAlertsAndInstalledUpdatesLeaveTheListAndTheDesktopFlagWithThem() {
        AlertModel alerts = new AlertModel();
        long now = Time.getNowInMillis();
        alerts.add(new CustomAlert("a", "expired", AbstractAlert.DESKTOP, now - 1000));
        // An expired alert is replaced by add as if it were not there.
        CustomAlert fresh = new CustomAlert("a", "fresh", 0, now + 3_600_000);
        assertTrue(alerts.add(fresh));
        alerts.add(new CustomAlert("b", "expired", AbstractAlert.DESKTOP, now - 1000));
        alerts.add(new UpdateAvailableAlert(CPVersion.getVersion()));

        assertTrue(alerts.isNewDesktopAlert());
        List<IAlert> listed = alerts.list();

        assertEquals(List.of(fresh), listed);
        assertNull(alerts.get("b"));
        assertFalse(alerts.isNewDesktopAlert(), "no desktop alert is left");
        assertTrue(alerts.isNewAlert());

        // An update to a version not yet installed stays.
        alerts.add(new UpdateAvailableAlert(CPVersion.getVersion() + 1));
        assertEquals(2, alerts.list().size());
    }

    @Test
    void removeTypeRemovesEveryAlertOfTheType() {
        AlertModel alerts = new AlertModel();
        alerts.add(new BackupWarningAlert(1L));
        alerts.add(new BackupSevereAlert(1L));
        alerts.add(new CustomAlert("c", "text", 0, 0));

        assertTrue(alerts.removeType(BackupSevereAlert.class));
        assertFalse(alerts.removeType(BackupSevereAlert.class));
        assertEquals(2, alerts.list().size());
        assertTrue(alerts.removeType(AbstractAlert.class));
        assertTrue(alerts.list().isEmpty());
        assertFalse(alerts.isNewAlert());
    }
}
