/*
 * Checks a private password against a device's stored encrypted data key and, when they match,
 * returns the decrypted data key serialized inside a JSON object. The post method gets the key
 * info from the backup controller and throws a BadRequestException for each failed precondition:
 * unknown guid, no key info, a key type other than PrivatePassword, or no encrypted key. It then
 * runs the password check through the login monitor so that failed attempts are counted for the
 * current user. Only after an attempt that is neither disabled nor failed does it serialize the
 * key recovered by that attempt, using the V1 archive key serializer.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.InvalidSourceGuidException;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.ixlatra.service.ui.SecureKeyLoginAttempt;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.core.CommandException;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.security.ILoginMonitor;
import com.renrilin.security.LoginAttemptMonitor;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Allows for sending of a PrivatePassword to confirm a data key match.
 * <p>
 * HTTP POST - returns the serialized data key when the password matches.
 */
public class PrivatePasswordDataKeyRestHandler extends ARestHandler {
    /**
     * The prefix tags every log line from this endpoint, so the warn messages below only carry the
     * failure reason.
     */
    private static final Logger log = LoggerFactory.getLogger(PrivatePasswordDataKeyRestHandler.class,
            "HTTP:: KEYS:: /PrivatePasswordDataKey/ ");
    private static final long serialVersionUID = 7536108562943017003L;

    /**
     * Names of the two body parameters that post reads.
     */
    static final String DEVICE_GUID_PARAM = "deviceGuid";
    static final String PRIVATE_PASSWORD_PARAM = "privatePassword";

    /**
     * Runs each password attempt under the "USE_ARCHIVE_PASSWORD" name for the current user, and
     * its result decides whether the key is released.
     */
    private final ILoginMonitor loginMonitor;
    private final Gson gson;
    private final ICode42CryptoFallback cryptoFallback;

    public PrivatePasswordDataKeyRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer, final ILoginMonitor loginMonitor) {
        super(app, httpAuthorizer, null);
        this.loginMonitor = loginMonitor;
        this.gson = new RestJsonBuilder().create();
        // Resolved once here and reused by every request to build the login attempt.
        this.cryptoFallback = DependencyInjectionBridge.getDependency(ICode42CryptoFallback.class);
    }

    @Override
    public HttpResponse post(final BodyParams params, final HttpServletRequest request) throws CommandException,
            JsonParseException {
        final long guid = params.getLong(DEVICE_GUID_PARAM);
        final String privatePassword = params.getString(PRIVATE_PASSWORD_PARAM);

        SecurityKeyInfo keyInfo;
        final BackupController backupController = app.getBackupController();
        // An unknown guid arrives as InvalidSourceGuidException and maps to INVALID_DEVICE_GUID,
        // while a null result maps to NO_DATA_KEY_FOUND.
        try {
            keyInfo = backupController.getSecurityKeyInfo(guid);
        } catch (final InvalidSourceGuidException e) {
            log.warn("INVALID_DEVICE_GUID - guid={}", guid);
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.INVALID_DEVICE_GUID);
        }
        if (keyInfo == null) {
            log.warn("NO_DATA_KEY_FOUND - no keyInfo");
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.NO_DATA_KEY_FOUND);
        }

        final SecurityKeyType keyType = keyInfo.getSecurityKeyType();
        // Only password-protected keys can be checked here, and other key types are rejected
        // before any attempt is counted.
        if (keyType != SecurityKeyType.PrivatePassword) {
            log.warn("INVALID_KEY_TYPE - keyType={}", keyType);
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.INVALID_KEY_TYPE);
        }

        final IEncryptedArchiveKey secureDataKey = keyInfo.getSecureDataKey();
        if (secureDataKey == null) {
            log.warn("NO_DATA_KEY_FOUND - no SecureDataKey");
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.NO_DATA_KEY_FOUND);
        }

        // The attempt object holds the encrypted key and the candidate password, and after a
        // successful run the decrypted key is read back from this same object.
        final SecureKeyLoginAttempt loginAttempt = new SecureKeyLoginAttempt(cryptoFallback, secureDataKey, privatePassword);
        // Attempts are charged to the local user's id, not to the requested device guid, so all
        // devices share one attempt count for that user.
        final LoginAttemptMonitor.LoginAttemptResult result = loginMonitor.attemptLogin("USE_ARCHIVE_PASSWORD", app.getMyUser().getUserId(), loginAttempt);

        // Only LOGIN_DISABLED and LOGIN_FAILED stop the request, and any other result continues to
        // the success path below.
        if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
            log.warn("TOO_MANY_ATTEMPTS");
            throw new BadRequestException(CPErrors.Login.TOO_MANY_ATTEMPTS);
        } else if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_FAILED) {
            log.info("INVALID_PASSWORD");
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.INVALID_PASSWORD);
        }

        final GetPrivatePasswordDataKeyResponse validatePasswordResponse = new GetPrivatePasswordDataKeyResponse();
        // The key is always serialized with the V1 serializer, whatever the stored key's version.
        final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        final IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
        validatePasswordResponse.dataKey = serializer.serialize(loginAttempt.getDataKey());

        // Only checksums are logged, never the key or the password.
        log.info("SUCCESS - dataKeyChecksum={}, secureDataKeyChecksum={}", keyInfo.getDataKeyChecksum(), keyInfo
                .getSecureDataKey().getHash());

        return new HttpResponse(gson.toJson(validatePasswordResponse));
    }

    /**
     * Gson writes this as an object with a single dataKey field that holds the serialized key
     * string.
     */
    static class GetPrivatePasswordDataKeyResponse {
        String dataKey = null;
    }

}
