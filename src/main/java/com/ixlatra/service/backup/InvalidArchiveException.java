package com.ixlatra.service.backup;

/**
 * A folder that was expected to hold a backup archive holds none that can be used.
 */
public class InvalidArchiveException extends Exception {

    private static final long serialVersionUID = 2931874456129753004L;

    public InvalidArchiveException(String message) {
        super(message);
    }
}
