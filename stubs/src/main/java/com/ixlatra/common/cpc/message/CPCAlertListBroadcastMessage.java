// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.messaging.message.Message;

import java.util.List;

/**
 * The alerts the authority raises for this device.
 */
public class CPCAlertListBroadcastMessage extends Message implements ICPCSourceMessage {

    private static final long serialVersionUID = 1L;

    private List<IAlert> alerts;

    public CPCAlertListBroadcastMessage() {
    }

    public CPCAlertListBroadcastMessage(List<IAlert> alerts) {
        this.alerts = alerts;
    }

    public List<IAlert> getAlerts() {
        return alerts;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[alerts=" + alerts + "]";
    }
}
