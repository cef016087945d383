// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.exception;

public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }
}
