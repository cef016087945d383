package com.renrilin.service.storage;

import com.renrilin.licensedfeature.LicensedFeatureAllowance;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.Service;

import java.util.Collection;

/**
 * The storage that lives as long as the device is authorized.
 */
public interface IAuthorizedStorageService extends IAuthorizedService {

    void setLicensedFeatures(Collection<LicensedFeatureAllowance> licensedFeatures);

    Collection<LicensedFeatureAllowance> getLicensedFeatures();

    /**
     * Registers a service that uses this storage; shutdown waits for it to stop first.
     */
    void addDependentService(Service service);
}
