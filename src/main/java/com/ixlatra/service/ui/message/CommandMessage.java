/*
 * Request carrying one command string, tagged as a priority message and declaring
 * CommandResponseMessage as its reply type.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

@ResponseType(CommandResponseMessage.class)
public class CommandMessage extends JsonRequestMessage implements IServiceMessage, IPriorityMessage, IHttpMessage {
    private static final long serialVersionUID = 1111319148376718281L;
    private String command;

    public CommandMessage() {
    }

    public CommandMessage(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public long getRemoteId() {
        return 1111319148376718281L;
    }

    @Override
    public void fromObject(Object o) {
        // Only the command is copied; o must be a CommandMessage.
        CommandMessage msg = (CommandMessage) o;
        this.command = msg.command;
    }

    /**
     * Shows the command text with a trailing space, for example CommandMessage[status] ; a null
     * command prints as null.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("[");
        buffer.append(command).append("] ");
        return buffer.toString();
    }
}
