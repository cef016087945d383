/*
 * Provides a per-request session built on an HttpNetworkChannel with a no-op sending telemeter,
 * and returns the messages that channel collected. Its Builder requires a message and a channel;
 * building binds the session to the message and sets the message type key and the remote-UI flag.
 * getAppCode returns the fixed code CPD.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.core.CommandException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.SessionImpl;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.telemetry.MessageSendingTelemeter;
import com.google.common.base.Preconditions;

import java.util.List;

public class LegacyHttpSession extends HttpSession {
    
    private LegacyHttpSession(final Builder builder) {
        super(new SessionImpl.Builder().setMessageSendingTelemeter(MessageSendingTelemeter.noOpTelemeter()).setNetworkChannel(builder.networkChannel));

        // Binding happens inside the constructor, so the message refers to this session before
        // build returns.
        builder.msg.setSession(this);

        setMessageTypeKey(builder.messageTypeKey);
        remoteUISession = builder.remoteUISession;
    }

    @SuppressWarnings("resource")
    public List<IHttpMessage> getResponse() throws CommandException, InterruptedException {
        // The cast assumes the Builder was given an HttpNetworkChannel; any other channel type
        // throws ClassCastException here.
        HttpNetworkChannel sender = (HttpNetworkChannel) getNetworkChannel();

        return sender.getResponse();
    }
    
    @Override
    public String getAppCode() {
        return "CPD";
    }

    static class Builder {
        private INetworkChannel networkChannel;
        private IMessage msg;
        private Class<?> messageTypeKey;
        private boolean remoteUISession;

        public Builder setMessage(IMessage msg) {
            this.msg = msg;
            return this;
        }

        Builder setNetworkChannel(INetworkChannel networkChannel) {
            this.networkChannel = networkChannel;
            return this;
        }

        Builder setRemoteUISession(boolean remoteUISession) {
            this.remoteUISession = remoteUISession;
            return this;
        }

        Builder setMessageTypeKey(Class<?> messageTypeKey) {
            this.messageTypeKey = messageTypeKey;
            return this;
        }

        /**
         * Fails fast with NullPointerException when the message or the channel was not set;
         * messageTypeKey may stay null, and remoteUISession defaults to false.
         */
        private void validate() {
            Preconditions.checkNotNull(msg);
            Preconditions.checkNotNull(networkChannel);
        }

        public LegacyHttpSession build() {
            validate();
            return new LegacyHttpSession(this);
        }
    }

}
