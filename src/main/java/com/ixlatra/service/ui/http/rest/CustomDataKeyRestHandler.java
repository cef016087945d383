/*
 * Checks whether a submitted custom data key matches the key a device's backups were made with. A
 * POST first confirms the account uses the custom-key security type. It then reads deviceGuid and
 * dataKey from the body and fetches the stored private-key checksum for that device from the
 * backup controller. The comparison is handed to the login monitor, which tracks attempts per user
 * under a fixed category name. The reply is {valid: true or false}, or a bad request once attempts
 * are disabled.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.core.CommandException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.security.ILoginMonitor;
import com.renrilin.security.LoginAttemptMonitor;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

public class CustomDataKeyRestHandler extends ARestHandler {
    private static final long serialVersionUID = 7536108562943017003L;

    public CustomDataKeyRestHandler(CPService app,
        HttpTokenAuthorizer httpAuthorizer, ILoginMonitor loginMonitor) {
        super(app, httpAuthorizer, null);
        this.loginMonitor = loginMonitor;

        gson = new RestJsonBuilder().create();
    }
    /**
     * Names of the JSON body fields that post reads.
     */
    final static String DATA_KEY   = "dataKey";
    final static String DEVICE_GUID        = "deviceGuid";
    /**
     * Category name handed to the login monitor, together with the current user id, for every key
     * check.
     */
    private static final String LOGIN_MONITOR_CUSTOM_DATA_KEY = "CUSTOM_DATA_KEY";

    private final Gson gson;
    private final ILoginMonitor loginMonitor;

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws CommandException {
        //confirm custom key is enforced
        ArchiveDataKeys dataKeys = this.runtime.run(new ArchiveDataKeysGetApiCmd());
        SecurityKeyType securityKeyType = dataKeys.getSecurityKeyType();
        if (!SecurityKeyType.CustomKey.equals(securityKeyType)) {
            throw new BadRequestException(CPErrors.CustomDataKeyValidation.INVALID_KEY_TYPE);
        }

        // Both fields are required; a missing or malformed one throws RequestParamException from
        // BodyParams before any checksum lookup.
        long guid = params.getLong(DEVICE_GUID);
        String key = params.getString(DATA_KEY);
        BackupController bc = app.getBackupController();
        IDigestValue checksum = bc.findPrivateKeyChecksum(guid);
        //confirm we've been able to make a backup with the data key (generated the checksum)
        if (checksum == null) {
            throw new BadRequestException(CPErrors.CustomDataKeyValidation.NO_DATA_KEY_CHECKSUM_FOUND);
        }
        //confirm data key has value
        if (!LangUtils.hasValue(key)) {
            throw new BadRequestException(CPErrors.CustomDataKeyValidation.INVALID_DATA_KEY);
        }

        // The comparison runs inside attemptLogin, so repeated wrong keys count toward the
        // monitor's attempt limit for this user.
        LoginAttemptMonitor.LoginAttemptResult result = this.loginMonitor.attemptLogin(
            CustomDataKeyRestHandler.LOGIN_MONITOR_CUSTOM_DATA_KEY, this.app.getMyUser().getUserId(), new CheckDataKeyLoginAttempt(key, checksum));

        if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
            throw new BadRequestException(CPErrors.Login.TOO_MANY_ATTEMPTS);
        }

        CustomDataKeyResponse response = new CustomDataKeyResponse();
        // Any result other than LOGIN_FAILED is reported as valid; LOGIN_DISABLED has already been
        // turned into an error above.
        response.valid = (result != LoginAttemptMonitor.LoginAttemptResult.LOGIN_FAILED);
        String json = this.gson.toJson(response, CustomDataKeyResponse.class);
        return new HttpResponse(json);
    }

    /**
     * Deserialises the submitted text as a V1 archive key and compares that key's hash with the
     * stored checksum; true means the two digests are equal.
     */
    private static class CheckDataKeyLoginAttempt implements LoginAttemptMonitor.ILoginAttempt {
        private final String key;
        private final IDigestValue checksum;
        public CheckDataKeyLoginAttempt(String key, IDigestValue checksum) {
            this.key = key;
            this.checksum = checksum;
        }
        @Override
        public boolean login() {
            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
            IArchiveKey dataKey = serializer.deserialize(this.key);
            IDigestValue inputChecksum = dataKey.getHash();
            return inputChecksum.equals(this.checksum);
        }
    }

    /**
     * Serialised by Gson as a single field, valid.
     */
    final static class CustomDataKeyResponse {
        boolean valid;
    }
}
