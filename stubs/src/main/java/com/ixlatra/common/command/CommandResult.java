// Stand-in for the vendor's command framework, written from its callers.
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;

import java.io.Serializable;

/**
 * The outcome of one command line segment: the command, its arguments, its result or its error.
 */
public class CommandResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CommandInfo command;
    private final String[] arguments;
    private Object result;
    private Enum<?> error;
    private boolean closeCommandUI;

    public CommandResult(CommandInfo command, String[] arguments) {
        this.command = command;
        this.arguments = arguments;
    }

    public CommandInfo getCommand() {
        return command;
    }

    public String[] getArguments() {
        return arguments;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Enum<?> getError() {
        return error;
    }

    public void setError(Enum<?> error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public void setUsageError() {
        setUsageError(getCommandUsage());
    }

    public void setUsageError(String message) {
        error = CPErrors.Command.USAGE;
        result = message;
    }

    public void setSystemError(String message) {
        error = CPErrors.Global.SYSTEM;
        result = message;
    }

    public void setSystemError(Exception e) {
        setSystemError(e.toString());
    }

    public String getCommandUsage() {
        return "Usage: " + command.getUsage();
    }

    public void setCloseCommandUI(boolean closeCommandUI) {
        this.closeCommandUI = closeCommandUI;
    }

    @Override
    public String toString() {
        return (error != null ? error + " " : "") + (result != null ? result : "");
    }
}
