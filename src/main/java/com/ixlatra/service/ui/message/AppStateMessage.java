/*
 * Builds the tray-facing application state as one JSON text and wraps it in a string message.
 * buildMessage calls toJSONString, which reads the backup statistics summary, the service
 * configuration and the model from the CPService and streams them through a Gson JsonWriter into a
 * StringWriter. The object holds flat status flags first, then nested objects for backup sets,
 * computers, and outbound, inbound and restore statistics, in that order. Any failure while
 * gathering or writing is caught in buildMessage and replaced by a fixed error document, so the
 * caller always gets a message back.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.model.RestoreJobQueue;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.IOUtilService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;
import com.renrilin.utils.SystemProperties;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public class AppStateMessage extends StringMessage implements IJsonTrayMessage {
    private static final long serialVersionUID = -7155481182470945659L;
    private final static Logger log = LoggerFactory.getLogger(AppStateMessage.class);

    public AppStateMessage() {
    }

    /**
     * Called only from buildMessage; the JSON text becomes the StringMessage's string value.
     */
    private AppStateMessage(String json) {
        super(json);
    }

    public static AppStateMessage buildMessage(CPService app) {
        String json;
        try {
            json = toJSONString(app);
        } catch (Throwable e) {
            log.warn("Problem getting app state, " + e.getMessage(), e);
            // This fallback reply has only success and error; none of the normal keys are present.
            json = "{\"success\":false,\"error\":\"SYSTEM\"}";
        }
        return new AppStateMessage(json);
    }

    private static String toJSONString(CPService app) throws IOException {
        BackupStatsSummary ss = app.getBackupController().getBackupStatsSummary();
        ServiceConfig conf = app.getConfig();
        Enum<?> reauthorizeError = app.getModel().getAppState().getReauthorizeError();
        IOUtilService ioUtil = new IOUtilService();
        StringWriter w = new StringWriter();
        try {
            JsonWriter j = new JsonWriter(w);
            // Keys given nullValue, such as error or a missing reauthorizeError, are then written
            // as explicit nulls; without this, JsonWriter drops the name as well.
            j.setSerializeNulls(true);
            j.beginObject();

            j.name("success").value(true);
            j.name("error").nullValue();
            j.name("authorized").value(app.getModel().isAuthorized());
            j.name("upgrading").value(app.isUpgrading());
            j.name("backupStatus").value(ss.getBackupStatus().name());
            j.name("appBaseName").value("LorbeTec");
            j.name("versionName").value(CPVersion.getProductVersion());
            j.name("versionNumber").value(CPVersion.getVersion());
            j.name("websiteHost").value(conf.servicePeer.centralConfig.websiteHost.getValue());
            // Fixed at ENTERPRISE and not read from configuration.
            j.name("orgType").value(OrgType.ENTERPRISE.name());
            j.name("locale").value(conf.serviceUI.locale.getValue());
            j.name("os").value(SystemProperties.getOs().getCode());
            j.name("reauthorizeError").value(reauthorizeError != null ? reauthorizeError.name() : null);
            boolean alert = app.getModel().getAlerts().isNewDesktopAlert();
            boolean cpdConnected = app.getUI().isConnected("CPD");
            // True only when a new desktop alert exists and the UI has no "CPD" connection: an
            // alert with no connection gives true, while a live connection gives false even when
            // an alert exists.
            j.name("alert").value(!cpdConnected && alert);

            List<BackupSetConfig> sets = conf.serviceBackup.backup.backupSets.values();
            j.name("sets").beginObject();
            // Each set is keyed by its id string and holds id, name, priority, pathSetIsEmpty and
            // its destination ids; with no sets this writes an empty object.
            for (BackupSetConfig set : sets) {
                j.name(set.getId().toString());
                j.beginObject();
                j.name("id").value(set.getId());
                j.name("name").value(set.getName());
                j.name("priority").value(set.priority.getValue());
                j.name("pathSetIsEmpty").value(set.backupPaths.pathSet.isEmpty());
                // beginArray returns the same writer, so array is j itself.
                JsonWriter array = j.name("destinations").beginArray();
                List<DestinationConfig> dests = set.destinations.values();
                for (DestinationConfig dest : dests) {
                    array.value(dest.getId());
                }
                array.endArray();
                j.endObject();
            }
            j.endObject();

            List<Computer> computers = app.getModel().getSocial().getComputers();
            j.name("computers").beginObject();
            for (Computer c : computers) {
                // Each call refreshes every listed computer through the peer before writing it.
                app.getPeer().updateComputer(c);
                j.name(Long.toString(c.getGuid()));
                // Written as a string value, so each computer appears as quoted JSON text under
                // its decimal guid, not as a nested object.
                j.value(c.toJSONString());
            }
            j.endObject();

            j.name("OutboundStats").beginObject();
            for (IBackupClient client : app.getBackupController().getBackupClients()) {
                StatsMessage.addOutboundStats(j, app, client);
            }
            j.endObject();
            // Always written as an empty object.
            j.name("InboundStats").beginObject();
            j.endObject();
            j.name("RestoreStats").beginObject();
            RestoreJobQueue queue = app.getModel().getRestoreQueue();
            List<RestoreJob> jobs = queue.list();
            for (RestoreJob job : jobs) {
                StatsMessage.addRestoreStats(j, app, job);
            }
            j.endObject();

            j.endObject();
        } finally {
            // Closing a StringWriter leaves its buffer intact, so toString below still returns the
            // full text.
            ioUtil.close(w);
        }
        return w.toString();
    }

    /**
     * Same value as serialVersionUID.
     */
    public long getRemoteId() {
        return -7155481182470945659L;
    }

}
