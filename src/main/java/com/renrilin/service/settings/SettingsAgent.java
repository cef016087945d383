/*
 * Peer agent that registers a session for settings update notifications and settings put
 * responses. It turns each update notification into SettingValue objects for the message handler.
 * The conversion runs inside always-executed work submitted to the message receipt executor
 * together with the original wrapper. Session teardown does nothing.
 */
package com.renrilin.service.settings;

import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.protos.shared.authority.SettingsNotificationMessages;
import com.renrilin.service.MessageReceiptExecutor;
import com.lorbetec.service.settings.SettingValue;

import java.util.List;

public class SettingsAgent implements IPeerAgent {
    private final SettingsMessageHandler handler;
    private final MessageReceiptExecutor msgReceiptExecutor;

    public SettingsAgent(SettingsMessageHandler handler, MessageReceiptExecutor msgReceiptExecutor) {
        this.handler = handler;
        this.msgReceiptExecutor = msgReceiptExecutor;
    }

    @Override
    public void sessionStartUp(ISession session) throws AgentStartUpException {
        // A single proxy wrapping this agent is registered for both message types.
        MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);

        session.setMessageReceiver(defaultProxy, SettingsNotificationMessages.SettingsUpdateNotification.class);
        session.setMessageReceiver(defaultProxy, SettingsMessages.SettingsPutResponse.class);
    }


    public void receiveMessage(ProtoWrapper wrapper, SettingsNotificationMessages.SettingsUpdateNotification msg) {
        // The anonymous work object uses this local copy of the handler.
        SettingsMessageHandler handler = this.handler;
        msgReceiptExecutor.onReceiveMessage(wrapper,
            new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<>(wrapper, msg) {
                @Override
                public void doWork() {
                    // One flag covers the whole batch: when it is set, every setting in the
                    // notification is converted with a null value.
                    boolean deleted = msg.getSettingsWereDeleted();
                    List<SettingValue> settings = SettingValueAdapter.fromProto(msg.getSettingsList(), deleted);
                    handler.onSettingsUpdate(settings);
                }
            });
    }

    @Override
    public void sessionTearDown(ISession session) throws AgentTearDownException {

    }

}
