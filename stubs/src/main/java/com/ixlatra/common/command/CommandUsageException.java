// Stand-in for the vendor's command framework, written from its callers.
package com.ixlatra.common.command;

/**
 * Thrown by a command whose arguments do not fit its usage.
 */
public class CommandUsageException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandUsageException() {
    }

    public CommandUsageException(String message) {
        super(message);
    }
}
