/*
 * Merges a destination edit into the stored computer. The current computer is fetched by GUID, and
 * only the name and the deleted flag are taken from the submitted one. The message's destination
 * is then replaced by the fetched object, so every other submitted field is discarded.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.common.Computer;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.renrilin.core.CommandException;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.peer.ComputerGetByGuidCmd;

public class SaveDestinationMessageHandler implements IRequestMessageHandler {

    @Override
    public void handle(IMessage request, IApiClientRuntime runtime) throws CommandException {
        final SaveDestinationMessage saveDestReqMessage = (SaveDestinationMessage)request;
        final Computer originalComputer = runtime.run(new ComputerGetByGuidCmd(saveDestReqMessage.getGuid()));
        Computer updatedComputer = saveDestReqMessage.getDestination();
        if(updatedComputer.hasName() && !updatedComputer.getName().equals(originalComputer.getName())) {
            originalComputer.setName(updatedComputer.getName());
        }
        // The deleted flag can only be set here, never cleared. Submitting a non-deleted
        // destination leaves the stored flag unchanged.
        if(updatedComputer.isDeleted()) {
            originalComputer.setDeleted(true);
        }
        saveDestReqMessage.setDestination(originalComputer);
    }
}
