/*
 * Command-line command that removes one path's entry from the local file view held by
 * LocalStorageService. The arguments are joined with spaces into the path, with one leading and
 * one trailing quote of each kind stripped. The path is kept as a plain string, with no directory
 * detection.
 */
package com.renrilin.engine.v3.cli.commands;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.core.CommandException;
import com.renrilin.engine.diag.asynctask.IAsyncTaskTrackingService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.service.ApiClientCmd;
import com.google.inject.Inject;

public class RemoveFromLFVCommand extends AServiceCommand {
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length >= 1) {
            runtime.run(new RemoveFromLFVCmd(result, args));
        } else {
            result.setUsageError();
        }
    }

    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class RemoveFromLFVCmd extends ApiClientCmd<Void> {
        @Inject
        private LocalStorageService localStorageService;
        @Inject
        private IAsyncTaskTrackingService taskCoordinator;

        private final CommandResult result;
        private final String path;

        RemoveFromLFVCmd(CommandResult result, String... args) {
            String combinedString = String.join(" ", args);
            combinedString = combinedString.replaceAll("^\"|\"$", "");
            combinedString = combinedString.replaceAll("^'|'$", "");
            this.path = combinedString;
            this.result = result;
        }

        @Override
        public Void exec() throws CommandException {
            // The entry is read before removal so the message can reflect whether it existed; a
            // read afterwards would not find it. Failure is reported when the entry was absent or
            // when removal returned false.
            LocalStorageResult<LocalFile> old_value = localStorageService.localFileViewGet(path);
            boolean rv_success = localStorageService.localFileViewRemove(path);
            if (old_value.isPresent() && rv_success) {
                this.result.setResult("LFV removal successful for path: " + path);
            } else {
                this.result.setResult("LFV removal failed for path: " + path);
            }
            return null;
        }
    }
}
