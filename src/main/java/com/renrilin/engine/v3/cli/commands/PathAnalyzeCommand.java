/*
 * Command-line command that reports how each plan's path selection rules treat a given path. The
 * arguments are joined into one path, and quotes at either end are stripped. A trailing slash or
 * backslash marks the path as a directory. exec then builds one block per plan with the path,
 * PlanUid, backup set id and the rules' analysis text, logs it, and stores it as the command
 * result.
 */
package com.renrilin.engine.v3.cli.commands;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.google.inject.Inject;

import java.util.Optional;

public class PathAnalyzeCommand extends AServiceCommand {
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Arguments are joined with spaces later, so a path containing spaces may arrive split
        // across several args. With no arguments, a usage error is set and nothing runs.
        if (args.length >= 1) {
            runtime.run(new PathAnalyzeCmd(result, args));
        } else {
            result.setUsageError();
        }
    }

    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class PathAnalyzeCmd extends ApiClientCmd<Void> {
        private static final Logger log = LoggerFactory.getLogger(PathAnalyzeCmd.class, "V3E::");
        @Inject
        private FileActivityService fileActivityService;
        @Inject
        private IPlanNetworkService planNetworkService;
        @Inject
        private V3EngineSettingsService engineSettingsService;

        private final CommandResult result;
        private final PathV3 path;

        PathAnalyzeCmd(CommandResult result, String... args) {
            this.result = result;

            // Each replaceAll removes a leading and a trailing quote independently, double quotes
            // first and then single quotes. For example, "C:\My Docs\" becomes C:\My Docs\, and an
            // unmatched leading quote is removed as well. Stripping runs before the separator
            // check, so a quoted directory path is still detected.
            String combinedString = String.join(" ", args);
            combinedString = combinedString.replaceAll("^\"|\"$", "");
            combinedString = combinedString.replaceAll("^'|'$", "");

            // A trailing separator marks the path as a directory
            if (combinedString.endsWith("\\") || combinedString.endsWith("/")) {
                this.path = new PathV3(combinedString, true);
            } else {
                this.path = new PathV3(combinedString, false);
            }
        }

        @Override
        public Void exec() throws CommandException {
            StringBuilder sb = new StringBuilder();
            // Every plan gets a Path and a PlanUid line. The backup set and analysis lines appear
            // only when the services return a value. With no plans the result is an empty string.
            for (PlanUid planUid : planNetworkService.getAllPlanUids()) {
                sb.append("Path: ");
                sb.append(path);
                sb.append("\n");

                sb.append("PlanUid: ");
                sb.append(planUid);
                sb.append("\n");

                Optional<BackupSetId> maybeBackupSetId = planNetworkService.getBackupSetIdForPlanUid(planUid);
                if (maybeBackupSetId.isPresent()) {
                    sb.append("BackupSetId: ");
                    sb.append(maybeBackupSetId.get().asPrimitive());
                    sb.append("\n");
                }

                Optional<PathSelectionRules> maybePathSelectionRules = engineSettingsService.getPathSelectionRulesForPlanUid(planUid);
                if (maybePathSelectionRules.isPresent()) {
                    String pathAnalysis = maybePathSelectionRules.get().analyze(path);
                    sb.append(pathAnalysis);
                    sb.append("\n");
                }
            }
            String result = sb.toString();

            // The same report text is both logged and handed back as the command's result.
            log.infoWithNewlines("Analyzing path={}, result=\n{}", path, result);
            this.result.setResult(result);

            return null;
        }
    }
}
