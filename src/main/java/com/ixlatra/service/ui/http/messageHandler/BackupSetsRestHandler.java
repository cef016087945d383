/*
 * Serves GET requests that list the backup sets a source device can see at a destination, as a
 * JSON array of id/name objects. get reads a required destinationGuid and an optional sourceGuid,
 * and runs the nested command through the runtime. It then writes the JSON by hand, keeping only
 * plans that have both an id and a name. The command looks up the social network model's usage
 * entry for the source and destination pair and drops plans whose backup set config is marked not
 * visible. When nothing visible remains and the source is this device, it falls back to the
 * model's map of backup set ids to plan uids.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.TargetComputerUsagePlan;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.core.CommandException;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;
import com.google.common.net.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class BackupSetsRestHandler extends ARestHandler {

    private static final long serialVersionUID = -4049502499145856497L;
    private static final Logger log = LoggerFactory.getLogger(BackupSetsRestHandler.class);

    public BackupSetsRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws CommandException {
        final DestinationGuid destinationGuid = DestinationGuid.of(queryParams.getLong("destinationGuid"));
        // If the sourceGuid query parameter is absent, this device's own GUID is used. That makes
        // the command's default-plan fallback possible.
        final ComputerGuid sourceGuid = ComputerGuid.ofNullable(queryParams.getLongOptional("sourceGuid")).orElse(app.getMyDeviceGuid());

        // The command is run through the runtime rather than by calling exec directly.
        final List<TargetComputerUsagePlan> backupPlans = runtime.run(new GetVisibleBackupSetConfigsForSourceAndDestinationCmd(app, sourceGuid, destinationGuid));

        // Build the JSON response.
        boolean firstTime = true;
        // firstTime decides whether a comma goes before each object. For example, two usable plans
        // give [{"id":"1","name":"A"},{"id":"2","name":"B"}], with no trailing comma.
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        for (TargetComputerUsagePlan plan : backupPlans) {
            // Plans missing either the backup set id or the name are skipped without any log
            // entry.
            if (plan.getBackupSetId().isPresent() && plan.getBackupSetName().isPresent()) {
                if (!firstTime) buffer.append(",");
                firstTime = false;

                buffer.append("{\"id\":\"");
                buffer.append(plan.getBackupSetId().get());
                buffer.append("\",\"name\":\"");
                // Escape the name so it stays a valid JSON string
                buffer.append(plan.getBackupSetName().get().replace("\\", "\\\\").replace("\"", "\\\""));
                buffer.append("\"}");
            }
        }
        buffer.append("]");

        log.info("BackupSets, sourceGuid={}, destinationGuid={}, result={}", sourceGuid, destinationGuid, buffer.toString());

        final HttpResponse response = new HttpResponse(buffer.toString());
        response.setContentType(MediaType.JSON_UTF_8);
        return response;
    }

    /**
     * This gets the visible {@link TargetComputerUsagePlan}s associated with the given backup source
     * when browsing the given destination.
     */
    public static class GetVisibleBackupSetConfigsForSourceAndDestinationCmd extends ApiClientCmd<List<TargetComputerUsagePlan>> {

        /**
         * These values are captured when the command is built. The backup set configuration, by
         * contrast, is read from app each time exec runs.
         */
        private final DestinationGuid destinationGuid;
        private final ComputerGuid sourceGuid;
        private final SocialNetworkModel socialNetworkModel;
        private final ComputerGuid myGuid;
        private final CPService app;

        public GetVisibleBackupSetConfigsForSourceAndDestinationCmd(CPService cpService, final ComputerGuid sourceGuid, final DestinationGuid destinationGuid) {
            socialNetworkModel = cpService.getModel().getSocial();
            this.sourceGuid = sourceGuid;
            this.destinationGuid = destinationGuid;
            myGuid = cpService.getMyDeviceGuid();
            this.app = cpService;
        }

        @Override
        public List<TargetComputerUsagePlan> exec() {
            final long sourceGuid = this.sourceGuid.asPrimitive();
            final long destinationGuid = this.destinationGuid.asPrimitive();
            final TargetComputerUsage tcu = socialNetworkModel.getTargetComputerUsage(sourceGuid, destinationGuid);
            
            // A null usage entry skips the filtering and goes straight to the fallback below.
            if (tcu != null) {
                List<TargetComputerUsagePlan> unfilteredPlans = tcu.getPlans();
                List<TargetComputerUsagePlan> filteredPlans = new ArrayList<>(unfilteredPlans.size());

                // Add all non-hidden plans from the TCUP
                for (TargetComputerUsagePlan tcup : unfilteredPlans) {
                    // A plan is kept unless its backup set id resolves to an existing config that
                    // reports not visible. Plans with no id, or an id with no config, stay in the
                    // list.
                    boolean isVisibleRef = true;
                    // Check if this BackupSet is visible
                    Optional<BackupSetId> backupSetId = tcup.getBackupSetId();
                    if (backupSetId.isPresent()) {
                        Optional<BackupSetConfig> config = app.getConfig().getServiceBackupConfig().getBackupConfig()
                                .getBackupSetsConfigMap().getBackupSetById(backupSetId.get().asPrimitive());
                        if (config.isPresent() && !config.get().isVisible()) {
                            isVisibleRef = false;
                            log.trace("Removing plan: {}", config.get().getName());
                        }
                    }
                    if (isVisibleRef)
                        filteredPlans.add(tcup);
                }
                // An empty result, whether because every plan was hidden or because there were
                // none, is not returned. Control falls through to the fallback instead.
                if (!filteredPlans.isEmpty()) {
                    return filteredPlans;
                }
            }

            // If there are no plans from the destination, check if this is my backupset, and then (if it is), return the default BackupSetId
            if (myGuid.equals(this.sourceGuid)) {
                BiMap<Long, Long> map = socialNetworkModel.getBackupSetIdPlanUids();
                return map.entrySet().stream()
                        .map(x -> new TargetComputerUsagePlan(PlanUid.of(x.getValue()), BackupSetId.of(x.getKey()), "default"))
                        .collect(Collectors.toList());
            }

            // Finally, there are no plans from this destination to this source
            return Lists.newArrayList();
        }
    }
}
