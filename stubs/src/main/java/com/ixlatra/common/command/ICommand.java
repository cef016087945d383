// Stand-in for the vendor's command framework, written from its callers.
package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;

/**
 * A command run from the command line: initialised with the application, then executed into a result.
 */
public interface ICommand {

    void init(IBackupApp app);

    void execute(CommandResult result, String... args) throws Exception;
}
