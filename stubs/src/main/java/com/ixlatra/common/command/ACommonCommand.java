// Stand-in for the vendor's command framework, written from its callers.
package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;

/**
 * Base of the commands: keeps the application it was initialised with.
 */
public abstract class ACommonCommand implements ICommand {

    protected IBackupApp app;

    @Override
    public void init(IBackupApp app) {
        this.app = app;
    }
}
