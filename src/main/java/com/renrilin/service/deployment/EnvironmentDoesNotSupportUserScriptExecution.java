/*
 * Signals that the current operating system cannot run a deployment user script. When
 * DeploymentService catches it, deployment ends without a retry.
 */
package com.renrilin.service.deployment;

import com.renrilin.core.CommandException;

class EnvironmentDoesNotSupportUserScriptExecution extends CommandException {

    private static final long serialVersionUID = 1059111602760381297L;

    EnvironmentDoesNotSupportUserScriptExecution(final String msg, final Object... objects) {
        super(msg, objects);
    }
}
