/*
 * Holds the outcome of a validation step as an optional ValidationState paired with a
 * ValidationError code. The static factories build three shapes: state with NO_ERROR, error with
 * no state, and neither.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord.ValidationState;

public class ValidationResult {

    public enum ValidationError {
        NO_ERROR,
        PEER_MISSING,
        IO_ERROR,
        MESSAGING_ERROR,
        ENCRYPTION_ERROR,
        ERROR,
        PLAN_ARCHIVE_SPEC_ERROR
    }

    private final ValidationState state;
    private final ValidationError error;

    public ValidationResult(ValidationState state, ValidationError error) {
        this.state = state;
        this.error = error;
    }

    public ValidationState getState() {
        return state;
    }

    /**
     * False for results from error() and noError(), which both leave the state null.
     */
    public boolean hasState() {
        return state != null;
    }

    public ValidationError getError() {
        return error;
    }

    /**
     * Any code other than NO_ERROR counts, including a null error passed to the constructor, and a
     * result can hold both a state and an error.
     */
    public boolean isError() {
        return error != ValidationError.NO_ERROR;
    }

    public static ValidationResult error(ValidationError error) {
        return new ValidationResult(null, error);
    }

    public static ValidationResult of(ValidationState state) {
        return new ValidationResult(state, ValidationError.NO_ERROR);
    }

    public static ValidationResult noError() {
        return new ValidationResult(null, ValidationError.NO_ERROR);
    }
}
