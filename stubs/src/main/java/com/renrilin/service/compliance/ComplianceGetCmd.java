// Stand-in for the vendor's compliance commands, written from their callers: whether the authority enforces compliance, kept in the universal storage.
package com.renrilin.service.compliance;

import com.renrilin.service.ClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.storage.UniversalStorageService;

import javax.inject.Inject;

/**
 * Whether the authority last said that compliance is enforced; false until it has said so.
 */
@NoAuthRequired
public class ComplianceGetCmd extends ClientCmd<Boolean> {

    static final String ENFORCE_COMPLIANCE = "enforceCompliance";

    @Inject
    private UniversalStorageService storage;

    @Override
    public Boolean exec() {
        return storage.getPropertyBoolean(ENFORCE_COMPLIANCE).orElse(false);
    }
}
