package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IAuthorizedAgent;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverAgent;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.MessageSources;
import com.renrilin.messaging.security.PeerEntity;
import com.renrilin.service.OffloadedMessage;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Runs command lines that the authority sends, through the same executor as typed commands, and
 * answers with the results, one line per command.
 */
public class CliAgent extends MessageReceiverAgent implements IAuthorizedAgent {

    private static final Logger log = LoggerFactory.getLogger(CliAgent.class);

    /**
     * A comma-separated command line sent by the authority.
     */
    public static class CliCommandMessage extends RequestMessage {

        private static final long serialVersionUID = -4021655387127950012L;

        private String command;

        public CliCommandMessage() {
        }

        public CliCommandMessage(String command) {
            this.command = command;
        }

        public String getCommand() {
            return command;
        }
    }

    /**
     * The results of a CliCommandMessage.
     */
    public static class CliCommandResultMessage extends Message implements IResponseMessage {

        private static final long serialVersionUID = 2765213898170351361L;

        private long requestId;
        private String results;
        private transient Object context;

        public CliCommandResultMessage() {
        }

        CliCommandResultMessage(long requestId, String results) {
            this.requestId = requestId;
            this.results = results;
        }

        public String getResults() {
            return results;
        }

        @Override
        public long getRequestId() {
            return requestId;
        }

        @Override
        public void setRequestId(long requestId) {
            this.requestId = requestId;
        }

        @Override
        public Object getContext() {
            return context;
        }

        @Override
        public void setContext(Object context) {
            this.context = context;
        }
    }

    @Inject
    private CliExecutor cliExecutor;

    protected CliAgent() {
        super(CliCommandMessage.class);
    }

    @MessageSources(PeerEntity.AUTHORITY)
    @OffloadedMessage
    public void receiveMessage(CliCommandMessage msg) {
        List<CommandResult> results = cliExecutor.runAll(msg.getCommand());
        String text = results.stream().map(String::valueOf).collect(Collectors.joining("\n"));
        try {
            msg.getSession().sendMessage(new CliCommandResultMessage(msg.getRequestId(), text));
        } catch (MessageException e) {
            log.warn("Unable to send command results to the authority", e);
        }
    }
}
