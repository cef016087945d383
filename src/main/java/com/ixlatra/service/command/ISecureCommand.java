package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandInfo;

/**
 * 
 * Implemented by commands that print data that needs to be hidden.
 */
public interface ISecureCommand {

    /**
     * 
     * Returns the text to show for the command.
     */
    String toString(CommandInfo commandInfo, String... args);

}
