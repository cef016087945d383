package com.ixlatra.service.ui.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.model.AlertModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Alerts: the alert list the UI controller answers AlertRequest with, as JSON over
 * /v0 and the websocket and as bytes to the tray.
 */
class AlertListMessageTest {

    @Test
    void theListGoesOutAsJsonAndAsBytesWithTheNewAlertFlag() {
        AlertModel alerts = new AlertModel();
        alerts.add(new BackupSevereAlert(1_600_000_000_000L));
        alerts.add(new CustomAlert("notice", "Call the help desk", 0, 0));
        AlertListMessage sent = new AlertListMessage(alerts.list(), alerts.isNewAlert());

        JsonObject json = JsonParser.parseString(sent.toJson()).getAsJsonObject();
        assertTrue(json.get("newAlert").getAsBoolean());
        assertEquals(BackupSevereAlert.GUID, json.getAsJsonArray("alerts").get(0).getAsJsonObject().get("guid").getAsString());

        AlertListMessage received = new AlertListMessage();
        received.fromBytes(sent.toBytes());
        List<IAlert> list = received.getAlerts();
        assertEquals(List.of(BackupSevereAlert.GUID, "notice"), list.stream().map(IAlert::getGuid).toList());
        assertEquals(1_600_000_000_000L, list.get(0).getHistoryMessageObjects()[0]);
        assertTrue(received.isNewAlert());
    }
}
