/*
 * Reports whether the backup client for one destination is currently replacing its manifest. GET
 * reads destinationGuid from the query and looks up the BackupClientV1 for it through the app's
 * BackupController. It returns a ManifestReplaceMessage as JSON, carrying only that client's
 * isReplacing flag.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.message.ManifestReplaceMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.core.CommandException;
import com.google.gson.Gson;

public class ManifestReplaceRestHandler extends ARestHandler {
    private static final long serialVersionUID = 532523700622916573L;
    private final Gson gson;

    public ManifestReplaceRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        this.gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(String id, final QueryParams queryParams) throws CommandException {
        ManifestReplaceMessage msg = new ManifestReplaceMessage();
        BackupController bc = app.getBackupController();
        long destinationGuid;
        try {
            destinationGuid = queryParams.getLong("destinationGuid");
        } catch (RequestParamException e) {
            // A missing or unparseable value is rethrown as the same exception type with a message
            // that names the parameter. The original exception is not attached.
            throw new RequestParamException("Failed to parse destinationGuid from query parameters");
        }
        BackupClientV1 backupClientV1 = bc.getBackupClientV1(destinationGuid);
        msg.setReplacing(backupClientV1.isReplacing());
        String json = gson.toJson(msg);
        return new HttpResponse(json);
    }
}
