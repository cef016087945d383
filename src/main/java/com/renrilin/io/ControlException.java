package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown by a Control to stop the work that checks it.
 */
public class ControlException extends IOException {
    private static final long serialVersionUID = 1L;

    public ControlException(String message) {
        super(message);
    }
}
