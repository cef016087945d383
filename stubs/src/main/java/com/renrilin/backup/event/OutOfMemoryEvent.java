// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event;

/** A part of the backup ran out of memory. */
public class OutOfMemoryEvent extends ABackupEvent {

    private final OutOfMemoryError outOfMemoryError;
    private final String message;

    public OutOfMemoryEvent(Object source, OutOfMemoryError outOfMemoryError, String message) {
        super(source);
        this.outOfMemoryError = outOfMemoryError;
        this.message = message;
    }

    public OutOfMemoryError getOutOfMemoryError() {
        return outOfMemoryError;
    }

    public String getMessage() {
        return message;
    }
}
