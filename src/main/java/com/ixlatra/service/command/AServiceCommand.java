package com.ixlatra.service.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.service.CPService;
import com.renrilin.service.IApiClientRuntime;

/**
 * Base of the service's own commands: gives them the service and its API runtime.
 */
public abstract class AServiceCommand extends ACommonCommand implements IServiceCommand {

    protected CPService app;

    protected IApiClientRuntime runtime;

    @Override
    public void init(IBackupApp backupApp) {
        super.init(backupApp);
        this.app = (CPService) backupApp;
        this.runtime = app.getRuntime();
    }

    /**
     * The argument at index, or null when it is missing and not required.
     */
    protected String getArgument(int index, boolean required, String[] args) throws CommandUsageException {
        if (args != null && index < args.length) {
            return args[index];
        }
        if (required) {
            throw new CommandUsageException();
        }
        return null;
    }

    /**
     * Whether one of the arguments names the option, with or without leading dashes, in any case.
     */
    protected boolean isOption(String option, String... args) {
        if (args == null) {
            return false;
        }
        for (String arg : args) {
            if (arg != null && arg.replaceFirst("^-+", "").equalsIgnoreCase(option)) {
                return true;
            }
        }
        return false;
    }
}
