package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the JSON bodies that REST handlers return; carries the errors, if any.
 */
public abstract class ARestResponse {

    private final List<CPErrors.Error> errors = new ArrayList<>();

    protected ARestResponse() {
    }

    public void addError(Enum<?>... errors) {
        for (Enum<?> error : errors) {
            this.errors.add(new CPErrors.Error(error));
        }
    }
}
