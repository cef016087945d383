/*
 * Answers a service command about full disk access by handing the work to the detection service.
 * With the shouldDisplayMessage option the result is a boolean, which is false on any non-Mac
 * system; otherwise it is a readable sentence or an unsupported-system message.
 */
package com.renrilin.detect.fulldiskaccess;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.google.inject.Inject;

public class FullDiskAccessCommand extends AServiceCommand {

    private final FullDiskAccessDetectionService fullDiskAccessDetectionService;

    @Inject
    public FullDiskAccessCommand(FullDiskAccessDetectionService fullDiskAccessDetectionService) {
        this.fullDiskAccessDetectionService = fullDiskAccessDetectionService;
    }

    @Override
    public void execute(CommandResult result, String... args) {
        // Any other arguments, including none, fall through to the readable message.
        if(isOption("shouldDisplayMessage", args)) {
            shouldDisplayMessage(result);
        } else {
            displayCliMessage(result);
        }
    }

    private void shouldDisplayMessage( CommandResult result) {
        if(!FullDiskAccessDetectionService.isSupportedOs()) {
            result.setResult(false);
        } else {
            // Runs the file probe right away, regardless of the reporting setting and the schedule
            // the service itself uses.
            result.setResult(this.fullDiskAccessDetectionService.checkForFullDiskAccess());
        }
    }

    private void displayCliMessage( CommandResult result) {
        if(!FullDiskAccessDetectionService.isSupportedOs()) {
            result.setResult("Unsupported Operating System");
        } else {
            boolean fda = fullDiskAccessDetectionService.checkForFullDiskAccess();
            result.setResult(String.format("Full disk access %s.", fda ? "enabled" : "disabled"));
        }
    }
}
