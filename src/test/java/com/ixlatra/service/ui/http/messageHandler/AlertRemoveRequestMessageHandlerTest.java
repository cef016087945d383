package com.ixlatra.service.ui.http.messageHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.util.RestJsonBuilder;

import org.junit.jupiter.api.Test;

/**
 * Alerts: the UI names an alert to remove by its class name alone or by its full guid
 * (POST /v0/AlertRemove); the request handler qualifies the short name before the UI controller
 * removes that guid from the alert list.
 */
class AlertRemoveRequestMessageHandlerTest {

    @Test
    void aShortOrAFullAlertIdRemovesTheAlertOfThatGuid() throws Exception {
        AlertModel alerts = new AlertModel();
        alerts.add(new BackupWarningAlert(1L));
        alerts.add(new BackupSevereAlert(1L));

        AlertRemoveMessage shortId = remove("BackupWarningAlert");
        AlertRemoveMessage fullId = remove(BackupSevereAlert.GUID);

        assertEquals(BackupWarningAlert.GUID, shortId.getId());
        assertEquals(BackupSevereAlert.GUID, fullId.getId());
        assertTrue(alerts.remove(shortId.getId()));
        assertNotNull(alerts.get(BackupSevereAlert.GUID));
        assertTrue(alerts.remove(fullId.getId()));
        assertTrue(alerts.list().isEmpty());
    }

    /** The request as the legacy HTTP handler reads it from the body and hands it to its handler. */
    private static AlertRemoveMessage remove(String id) {
        AlertRemoveMessage msg = new RestJsonBuilder().create()
                .fromJson("{\"value\":\"" + id + "\"}", AlertRemoveMessage.class);
        new AlertRemoveRequestMessageHandler().handle(msg, null);
        return msg;
    }
}
