/*
 * Command exception that SettingsManager throws when the authority returns no settings reply.
 */
package com.renrilin.service.settings;

import com.renrilin.core.CommandException;

/**
 * Thrown when Settings are not available on authority.
 */
public class SettingsNotAvailableException extends CommandException {

    private static final long serialVersionUID = -1480849742084273361L;

    public SettingsNotAvailableException(String message) {
        super(message, new Object[0]);
    }

    /**
     * A call with only a message picks the single-argument constructor, because Java prefers a
     * non-varargs match.
     */
    public SettingsNotAvailableException(String message, Object... args) {
        super(message, args);
    }
}
