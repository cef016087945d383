/*
 * Signals that running a deployment user script failed. DeploymentService treats it as transient
 * and schedules another retrieval and processing pass.
 */
package com.renrilin.service.deployment;

import com.renrilin.core.CommandException;

public class ScriptExecutionException extends CommandException {
    private static final long serialVersionUID = -7391984749588768556L;

    public ScriptExecutionException(final Enum<?> error, final String msg, final Object... objects) {
        super(error, msg, objects);
    }
}
