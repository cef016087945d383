/*
 * Handles a POST whose JSON body describes a restore. The body is parsed into an AddRestoreMessage
 * and checked for a UNC restore path. A RestoreJob is then built from it and handed to the backup
 * controller. Any failure, including the BadRequestException thrown by validation, is caught and
 * recorded as a SYSTEM error on the response, so the caller always gets a JSON body. The reply is
 * 400 when the response message reports failure, and the default status otherwise.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.core.CommandException;
import com.renrilin.io.path.PathValidator;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class AddRestoreRequestMessageHandler extends ARestHandler {
    private static final long serialVersionUID = 4900992551683846865L;
    private static final Logger log = LoggerFactory.getLogger(AddRestoreRequestMessageHandler.class);

    public AddRestoreRequestMessageHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws CommandException, JsonParseException {
        final AddRestoreResponseMessage response = new AddRestoreResponseMessage();
        // Parsing, validation and job submission all sit in one try that catches Throwable. Any
        // error therefore becomes a SYSTEM error on the response instead of propagating out of
        // post.
        try {
            final BackupController backupController = app.getBackupController();
            final AddRestoreMessage message = new RestJsonBuilder().create().fromJson(params.getRawJson(), AddRestoreMessage.class);
            validateMessage(message);
            final RestoreJob job = message.createRestoreJob(app, DependencyInjectionBridge.getDependency(IMessagingSettingProvider.class));
            // The restore id is copied onto the response before the job is submitted, so the reply
            // carries it even when createRestoreJob reports errors.
            response.setRestoreId(job.getRestoreId());
            // createRestoreJob reports problems as an Optional of errors rather than throwing.
            // When one is present, it is added to the response.
            backupController.createRestoreJob(job).ifPresent(response::addErrors);
        } catch (Throwable t) {
            response.addErrors(CPErrors.Global.SYSTEM);
            log.warnWithDebugStack("AddMessage error: {}", t, t.getMessage());
        }

        return (!response.isSuccess()) ? new HttpResponse(HttpServletResponse.SC_BAD_REQUEST, response.toJson())
                                       : new HttpResponse(response.toJson());
    }
    
    /**
     * Only UNC paths are rejected, and a null path passes. The BadRequestException thrown here is
     * caught in post, which replaces its path-specific text with the generic SYSTEM error.
     */
    public void validateMessage(AddRestoreMessage message) {
        final String restorePath = message.getRestorePath();
        if (restorePath != null && PathValidator.isUncPath(restorePath)) {
            log.info("AddRestore2Message: [" + restorePath + "] UNC Paths are not allowed as a restore path");
            throw new BadRequestException(restorePath + ": UNC Paths are not allowed as a restore path");
        }
    }
}
