// Stand-in for the vendor's compliance commands, written from their callers: whether the authority enforces compliance, kept in the universal storage.
package com.renrilin.service.compliance;

import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.storage.UniversalStorageService;

import javax.inject.Inject;

/**
 * Records whether the authority enforces compliance, as its login answer says.
 */
@NoAuthRequired
public class ComplianceUpdateApiCmd extends ApiClientCmd<Void> {

    private final boolean enforceCompliance;

    @Inject
    private UniversalStorageService storage;

    public ComplianceUpdateApiCmd(boolean enforceCompliance) {
        this.enforceCompliance = enforceCompliance;
    }

    @Override
    public Void exec() {
        storage.setPropertyBoolean(ComplianceGetCmd.ENFORCE_COMPLIANCE, enforceCompliance);
        return null;
    }
}
