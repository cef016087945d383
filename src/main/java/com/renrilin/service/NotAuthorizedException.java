/*
 * CommandException tagged Error.SYSTEM whose message names the simple class name of the command
 * attempted without authorization.
 */
package com.renrilin.service;

import com.renrilin.core.CommandException;

public class NotAuthorizedException extends CommandException {

    private static final long serialVersionUID = -2800031769587377036L;

    public NotAuthorizedException(BaseClientCmd<?> cmd) {
        super(Error.SYSTEM, "Attempt to run {} while not authorized.", cmd.getClass().getSimpleName());
    }
}
