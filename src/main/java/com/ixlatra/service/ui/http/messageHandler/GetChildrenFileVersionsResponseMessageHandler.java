/*
 * Post-processes a child file versions response for the web client. The result message is
 * decrypted with the data key taken from the original request, and then the service's configured
 * hidden-file patterns are attached to it.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.core.CommandException;
import com.renrilin.crypto.CryptoException;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.utils.OsPatternList;

public class GetChildrenFileVersionsResponseMessageHandler extends AResponseMessageHandler {

    public GetChildrenFileVersionsResponseMessageHandler(IApiClientRuntime runtime, CPService app) {
        super(runtime, app);
    }

    @Override
    public void handle(IMessage request, IHttpMessage response) throws CommandException {
        final GetChildrenFileVersionsResultMessage versionsMessage = (GetChildrenFileVersionsResultMessage) response;
        final GetChildrenFileVersionsMessage requestVersionsMessage = (GetChildrenFileVersionsMessage) request;
        final IArchiveKey key = requestVersionsMessage.getDataKey();
        // A CryptoException becomes a BadRequestException that keeps the cause. The hidden file
        // ids are therefore only set on a successfully decrypted message.
        try {
            versionsMessage.decrypt(key);
        } catch (CryptoException e) {
            throw new BadRequestException("Unable to decrypt secure file versions.", e);
        }

        // The hidden-file pattern list is read from the current config on every call, not cached.
        final OsPatternList hiddenPatternList = app.getConfig().serviceBackup.hiddenFiles.getValue();
        versionsMessage.setHiddenFileIds(hiddenPatternList);
    }
}
