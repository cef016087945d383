/*
 * Builds this machine's identity as a backup source for one target computer. It takes the source
 * computer id from IdentityInfo, the current user's name, email and organization ids from the
 * social network model, and the archive data keys through the client runtime. It then packs them
 * into a BackupSourceIdentityProperties, and throws instead if no data key exists yet.
 */
package com.renrilin.backup;

import com.ixlatra.common.User;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetCmd;

import javax.inject.Inject;

public class BackupSourceIdentityPropertiesBuildCmd extends ApiClientCmd<BackupSourceIdentityProperties>{

    // dependencies

    @Inject
    private IdentityInfo identity;

    @Inject
    private IServiceModel model;

    @Inject
    private IClientRuntimeService runtime;


    // constructor

    private final ComputerGuid targetGuid;

    /**
     * The target guid goes into the result as a primitive and also into the error message when the
     * data key is missing.
     */
    public BackupSourceIdentityPropertiesBuildCmd(ComputerGuid targetGuid) {
        this.targetGuid = targetGuid;
    }


    // implementation

    @Override
    public BackupSourceIdentityProperties exec() {
        long guid = identity.getGuid(); // ComputerGuid for source
        User myUser = model.getSocialNetworkModel().getMyUser();
        String username = myUser.getUsername();
        String email = myUser.getEmail();
        String orgName = myUser.getOrgName();
        int orgId = myUser.getOrgId();
        int parentOrgId = myUser.getParentOrgId();
        // The keys are fetched on every exec rather than cached, so the result reflects the
        // current data key state.
        ArchiveDataKeys keys = runtime.run(new ArchiveDataKeysGetCmd());
        if(!keys.dataKeyExists()) {
            // This check must come before the constructor call, because the arguments below read
            // the data key's hash.
            throw new DebugRuntimeException("MISSING DATA KEY getting BackupSourceIdentityProperties for targetGuid={}", new Object[] { targetGuid });
        }
        // Arguments are positional: the source guid comes before the target guid, the security key
        // type before the data key hash, and three slots are passed as null.
        return new BackupSourceIdentityProperties(
                username,
                email,
                orgName,
                orgId,
                parentOrgId,
                null,
                guid,
                targetGuid.asPrimitive(),
                keys.getSecurityKeyType(),
                keys.getDataKey().getHash(),
                null,
                null);
    }
    
}
