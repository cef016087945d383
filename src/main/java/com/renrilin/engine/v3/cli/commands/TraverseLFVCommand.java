/*
 * Command-line command that asks the file activity service to run a local file view traversal now,
 * and replies with an async task id for tracking it. It accepts no arguments; any argument sets a
 * usage error instead of running.
 */
package com.renrilin.engine.v3.cli.commands;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.core.CommandException;
import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.diag.asynctask.IAsyncTaskTrackingService;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.service.ApiClientCmd;
import com.google.inject.Inject;

import java.util.Optional;

public class TraverseLFVCommand extends AServiceCommand {
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length == 0) {
            runtime.run(new TraverseLFVCmd(result));
        } else {
            result.setUsageError();
        }
    }

    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class TraverseLFVCmd extends ApiClientCmd<Void> {
        @Inject
        private FileActivityService fileActivityService;
        @Inject
        private IAsyncTaskTrackingService taskCoordinator;

        private final CommandResult result;

        TraverseLFVCmd(CommandResult result) {
            this.result = result;
        }

        @Override
        public Void exec() throws CommandException {
            // The monitor is created before scheduling so its id can be handed to the traversal
            // and printed. The reply states only that the traversal was scheduled, not its
            // outcome.
            AsyncTaskStatus taskStatus = taskCoordinator.generateTaskMonitor();
            fileActivityService.scheduleImmediateLFVTraversal(Optional.of(taskStatus));

            StringBuilder sb = new StringBuilder();
            sb.append("LFV Traversal rescheduled to happen now.");
            sb.append("\n");
            sb.append("Async task id=");
            sb.append(taskStatus.getTaskId());
            String result = sb.toString();

            this.result.setResult(result);

            return null;
        }
    }
}
