/*
 * Post-processes search results for the web client. The result message is decrypted with the data
 * key from the search request, and the configured hidden-file patterns are attached. The interface
 * method gathers the key and patterns and delegates to the three-argument overload, which does the
 * work.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.core.CommandException;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.utils.OsPatternList;

public class SearchFileVersionsResultMessageHandler extends AResponseMessageHandler {

    public SearchFileVersionsResultMessageHandler(IApiClientRuntime runtime, CPService app) {
        super(runtime, app);
    }

    @Override
    public void handle(IMessage request, IHttpMessage response) throws CommandException {
        final SearchFileVersionsResultMessage searchResultMessage = (SearchFileVersionsResultMessage) response;
        final SearchFileVersionsMessage searchMessage = (SearchFileVersionsMessage) request;
        final OsPatternList hiddenPatternList = app.getConfig().serviceBackup.hiddenFiles.getValue();
        final IArchiveKey key = searchMessage.getDataKey();
        handle(searchResultMessage, key, hiddenPatternList);
    }

    @Deprecated
    public void handle(SearchFileVersionsResultMessage searchResultMessage, IArchiveKey key, OsPatternList hiddenPatternList) {
        // Any exception from decrypt, not only a crypto one, becomes a BadRequestException that
        // keeps the cause. Hidden ids are set only after decryption succeeds.
        try {
            searchResultMessage.decrypt(key);
        } catch (Exception e) {
            throw new BadRequestException("Unable to decrypt secure file versions.", e);
        }

        searchResultMessage.setHiddenFileIds(hiddenPatternList);
    }
}
