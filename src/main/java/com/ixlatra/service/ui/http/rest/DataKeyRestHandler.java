/*
 * Exposes the account's archive data key settings. GET reports the security key type and,
 * depending on it, either the recovery question for a private password or the V1-serialised custom
 * key itself. POST creates or imports a custom key through CustomKeyGenerationCmd, taking either a
 * passphrase or the contents of a file path named in the body. It returns the resulting key
 * serialised in the same V1 form. File-read failures come back as bad requests.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.CustomKeyGenerationCmd;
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
import com.renrilin.io.FileUtilityService;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DataKeyRestHandler extends ARestHandler {

    private static final long serialVersionUID = -6398666921780656785L;

    private final Gson gson;
    /**
     * File reads in post go through this service instance rather than through java.io directly.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public DataKeyRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer, null);

        this.gson = new RestJsonBuilder().create();
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws CommandException {
        ArchiveDataKeys dataKeys = this.runtime.run(new ArchiveDataKeysGetApiCmd());

        DataKeyGetResponse response = new DataKeyGetResponse();
        response.securityKeyType = dataKeys.getSecurityKeyType();
        // The recovery question is filled in only when a private password with question-and-answer
        // data is configured; the other response fields stay null.
        if (SecurityKeyType.PrivatePassword == response.securityKeyType && dataKeys.getSecureDataKeyQA() != null) {
            response.question = dataKeys.getSecureDataKeyQA().getRecoveryQuestion().get();
            //we intentionally do not set the regular key, password and other security information!
        } else if (SecurityKeyType.CustomKey == response.securityKeyType && dataKeys.dataKeyExists()) {
            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
            response.dataKey = serializer.serialize(dataKeys.getDataKey());
        }

        String json = this.gson.toJson(response);
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws CommandException {
        try {

            // The body is bound to DataKeyRequest, so fields absent from the JSON stay null, and
            // LangUtils.hasValue treats those as empty.
            DataKeyRequest dataKeyResponse = gson.fromJson(params.getRawJson(),
                DataKeyRequest.class);

            CustomKeyGenerationCmd.Builder builder = new CustomKeyGenerationCmd.Builder(app.getMyUser());
            // The passphrase branch wins when both passphrase and userid are set, even if
            // importFile is also given; userid is only checked, never passed on. If neither branch
            // applies, the command is built with only the user.
            if (LangUtils.hasValue(dataKeyResponse.passphrase) && LangUtils.hasValue(dataKeyResponse.userid)) {
                builder.passphrase(dataKeyResponse.passphrase);
            } else if (LangUtils.hasValue(dataKeyResponse.importFile)) {
                // The file's bytes become the key text through new String(bytes), which decodes
                // them with the platform default charset.
                byte[] bytes = fileUtilityService.readBytes(dataKeyResponse.importFile);
                // A zero-length file is rejected before the generation command runs.
                if (bytes == null || bytes.length <= 0) {
                    throw new BadRequestException("Unable to import data key, file is empty.");
                }
                builder.key(new String(bytes));
            }

            // The built command yields the key, and its V1 serialised form is what the client
            // receives.
            IArchiveKey dataKey = app.getRuntime().run(builder.build());
            DataKeyGetResponse dataKeyGetResponse = new DataKeyGetResponse();

            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
            dataKeyGetResponse.dataKey = serializer.serialize(dataKey);
            String dataKeyJson = this.gson.toJson(dataKeyGetResponse);
            return new HttpResponse(dataKeyJson);
        } catch (FileNotFoundException e) {
            throw new BadRequestException("Unable to import data key, file not found. json=" + params, e);
        } catch (IOException e) {
            throw new BadRequestException("Unable to import data key, failed to read file.", e);
        }
    }

    final static class DataKeyGetResponse extends ARestResponse {
        SecurityKeyType securityKeyType;
        String          dataKey;
        String          question;
    }

    static class DataKeyRequest {
        String passphrase;
        String userid;
        String importFile;
    }

}
