/*
 * Checks that the authorized database can be opened and is initialized, using a new
 * AuthorizedStorageService built from the injected dependencies and closed by try-with-resources.
 * Any failure is logged, including a database that opens but is not initialized. The database file
 * is then deleted through AuthorizedStorageService.delete, and validate returns false.
 */
package com.renrilin.service.storage;

import com.ixlatra.service.model.IServiceModel;
import com.renrilin.crypto.IProtectData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;

import java.util.Objects;

import javax.inject.Inject;

public class AuthorizedStorageValidator {

    private static final Logger log = LoggerFactory.getLogger(AuthorizedStorageValidator.class, "ADB:: ");

    private final IServiceModel model;
    private final IProtectData dataProtector;
    private final AgentPaths location;
    private final FilePermissionService filePermissionService;

    @Inject
    public AuthorizedStorageValidator(IServiceModel model, IProtectData dataProtector, AgentPaths location, FilePermissionService filePermissionService) {
        this.model = Objects.requireNonNull(model);
        this.dataProtector = Objects.requireNonNull(dataProtector);
        this.location = Objects.requireNonNull(location);
        this.filePermissionService = Objects.requireNonNull(filePermissionService);
    }

    /**
     * Confirms that the ADB can be opened and is initialized.
     * Delete the entire ADB if the state has been lost.
     *
     * @return true if the ADB was valid.
     */
    public boolean validate() {
        // The try-with-resources block closes the storage before the catch block runs, so the
        // handle is released before the file is deleted.
        try (AuthorizedStorageService storage = create()) {
            storage.open();
            if (!storage.isInitialized()) {
                // Treating an uninitialized database as an error sends it down the same delete
                // path as a failed open.
                throw new Exception("Not initialized");
            }
            return true;
        }
        catch (Exception e) {
            log.warn("FAILED to validate ADB during startup. " +
                            "State has been lost. " +
                            "Clearing the ADB and ServiceModel."
                    , e);
            deleteStorage();
            return false;
        }
    }

    /**
     * Each call returns a new instance that has not been opened; validate opens it and closes it.
     */
    AuthorizedStorageService create() throws Exception {
        return new AuthorizedStorageService(
                model,
                dataProtector,
                location,
                filePermissionService
        );
    }

    public void deleteStorage() {
        // Deletes by file path through the static helper, so it works without an open instance;
        // the helper's result is ignored.
        AuthorizedStorageService.delete(location);
    }

}
