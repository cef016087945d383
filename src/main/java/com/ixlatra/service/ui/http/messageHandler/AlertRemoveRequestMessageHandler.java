package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.common.alert.AbstractAlert;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;

/**
 * Qualifies the alert id of an AlertRemoveMessage with the alert package name
 * when it is not already qualified.
 */
public class AlertRemoveRequestMessageHandler implements IRequestMessageHandler {

    /**
     * Ids that already start with the alert package name are left unchanged. Otherwise "Foo"
     * becomes "<package>.Foo", stored through setValue.
     */
    @Override
    public void handle(IMessage request, IApiClientRuntime runtime) {
        final AlertRemoveMessage msg = (AlertRemoveMessage) request;
        final String alertPackageName = AbstractAlert.class.getPackage().getName();
        if (!msg.getId().startsWith(alertPackageName)) {
            final StringBuilder alertId = new StringBuilder();
            alertId.append(alertPackageName);
            alertId.append(".");
            alertId.append(msg.getId());
            msg.setValue(alertId.toString());
        }
    }
}
