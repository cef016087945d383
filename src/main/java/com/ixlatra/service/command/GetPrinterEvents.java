package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * This is a dummy command that does nothing.
 */
public class GetPrinterEvents extends AServiceCommand {
    /**
     * Accepts any arguments and leaves the result untouched.
     */
    @Override
    public void execute(final CommandResult commandResult, final String... strings) throws Exception {

    }
}
