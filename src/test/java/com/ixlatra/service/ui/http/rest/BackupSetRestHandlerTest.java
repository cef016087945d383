package com.ixlatra.service.ui.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.MethodNotAllowedException;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.core.CommandException;
import com.renrilin.io.path.Path;
import com.renrilin.service.IApiClientRuntime;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Backup selection: /v1/BackupSet lists, adds, changes and deletes the backup sets of the
 * service config; /v1/BasicBackupSet shows them in short. Changes that need the authority wait for
 * its answer, which {@link App#saveConfig(long)} gives (the real config updater when it is offline).
 */
class BackupSetRestHandlerTest {

    private final App app = new App();
    private final BackupSetRestHandler handler = new BackupSetRestHandler(app, null);

    @AfterEach
    void stopExecutor() {
        app.executor.shutdownNow();
    }

    @Test
    void listAddChangePathsAndDelete() {
        JsonArray sets = JsonParser.parseString(handler.get(null, query()).body).getAsJsonArray();
        assertEquals(1, sets.size());
        assertEquals("1", sets.get(0).getAsJsonObject().get("id").getAsString());

        JsonObject added = JsonParser.parseString(handler.post(new BodyParams("{\"name\": {\"value\": \" Documents \"}}"), null).body)
                .getAsJsonObject();
        String id = added.get("id").getAsString();
        assertEquals("Documents", added.getAsJsonObject("name").get("value").getAsString());
        assertEquals(2, config().values().size());

        // The paths come sorted and the other keys of the set stay as they were.
        handler.put(id, new BodyParams("{\"name\": {\"value\": \"Work\"}, \"backupPaths\": {\"pathSet\": {\"value\": {\"paths\": ["
                + "{\"path\": \"/tmp/x/b\", \"directory\": true, \"selected\": true},"
                + "{\"path\": \"/tmp/x/a.txt\", \"selected\": false}]}}}}"));
        BackupSetConfig set = config().get(Long.parseLong(id));
        assertEquals("Work", set.getName());
        List<Path> paths = List.copyOf(set.backupPaths.pathSet.getValue().getAllPaths());
        assertEquals(List.of("/tmp/x/a.txt", "/tmp/x/b"), paths.stream().map(Path::getSafePath).toList());
        assertTrue(set.backupPaths.pathSet.getValue().getAllSelectedPaths().stream().allMatch(p -> p.getSafePath().equals("/tmp/x/b")));
        assertEquals("03:00", set.scanTime.getValue());
        assertEquals(2, set.priority.getValue(), "a new set comes last once the sets are renumbered");

        JsonObject shown = JsonParser.parseString(handler.get(id, query()).body).getAsJsonObject();
        assertEquals("Work", shown.getAsJsonObject("name").get("value").getAsString());

        JsonArray basic = JsonParser.parseString(new BasicBackupSetRestHandler(app, null).get(null, query()).body).getAsJsonArray();
        assertEquals(2, basic.size());
        JsonObject basicSet = basic.get(1).getAsJsonObject();
        assertEquals(id, basicSet.get("id").getAsString());
        assertEquals("Work", basicSet.get("name").getAsString());
        assertTrue(basicSet.get("pathsExist").getAsBoolean());
        assertFalse(basic.get(0).getAsJsonObject().get("pathsExist").getAsBoolean(), basic.toString());

        int saves = app.saves;
        handler.delete(id, Map.of());
        assertNull(config().get(Long.parseLong(id)));
        assertEquals(saves + 1, app.saves);
    }

    @Test
    void refusesUnknownOrMalformedIdsAndTheDefaultSet() {
        assertInstanceOf(BadRequestException.class, assertThrows(CommandException.class, () -> handler.get("42", query())));
        assertInstanceOf(BadRequestException.class, assertThrows(CommandException.class, () -> handler.get("abc", query())));
        assertInstanceOf(BadRequestException.class,
                assertThrows(CommandException.class, () -> new BasicBackupSetRestHandler(app, null).get("42", query())));
        assertInstanceOf(BadRequestException.class,
                assertThrows(CommandException.class, () -> handler.put("42", new BodyParams("{\"name\": {\"value\": \"x\"}}"))));
        assertInstanceOf(BadRequestException.class, assertThrows(CommandException.class, () -> handler.put(null, new BodyParams("{}"))));
        assertInstanceOf(MethodNotAllowedException.class, assertThrows(CommandException.class, () -> handler.delete("", Map.of())));
        assertInstanceOf(BadRequestException.class, assertThrows(CommandException.class, () -> handler.delete("1", Map.of())));
        assertInstanceOf(BadRequestException.class, assertThrows(CommandException.class, () -> handler.delete("42", Map.of())));
        assertEquals(1, config().values().size());
        assertEquals(0, app.saves);
    }

    @Test
    void retentionPolicyMustGiveBothKeysAndAgree() {
        // Deleted files are kept for good (0 minutes) or removed after some minutes, never both.
        for (String policy : new String[] { "{\"keepDeleted\": {\"value\": true}}", "{\"keepDeletedMinutes\": {\"value\": 5}}",
                "{\"keepDeleted\": {\"value\": true}, \"keepDeletedMinutes\": {\"value\": 5}}",
                "{\"keepDeleted\": {\"value\": false}, \"keepDeletedMinutes\": {\"value\": 0}}" }) {
            CommandException e = assertThrows(CommandException.class,
                    () -> handler.put("1", new BodyParams("{\"retentionPolicy\": " + policy + "}")), policy);
            assertEquals(CPErrors.Config.INVALID_CONFIG, e.getError(), policy);
        }
        handler.put("1", new BodyParams("{\"retentionPolicy\": {\"keepDeleted\": {\"value\": false}, \"keepDeletedMinutes\": {\"value\": 60}},"
                + " \"scanTime\": {\"value\": \"04:30\"}}"));
        assertEquals("04:30", config().get(1L).scanTime.getValue());
    }

    @Test
    void aNewSetIsRefusedWhileTheAuthorityIsOffline() {
        app.authorityOnline = false;
        CommandException e = assertThrows(CommandException.class, () -> handler.post(new BodyParams("{\"name\": {\"value\": \"x\"}}"), null));
        assertEquals(CPErrors.Global.CPC_UNAVAILABLE, e.getError());
    }

    private com.renrilin.backup.config.BackupSetsConfigMap config() {
        return app.getConfig().serviceBackup.backup.backupSets;
    }

    private static QueryParams query() {
        return new QueryParams(Map.of());
    }

    /** The built-in default config; saving is counted; the authority takes a config while it is online. */
    private static final class App extends CPService {
        final ServiceConfig config = new ServiceConfig(null, java.nio.file.Path.of("conf"), "test");
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        boolean authorityOnline = true;
        int saves;

        @Override
        public IApiClientRuntime getRuntime() {
            return null;
        }

        @Override
        public ServiceConfig getConfig() {
            return config;
        }

        @Override
        public void saveConfig() {
            saves++;
        }

        @Override
        public ConfigUpdater.Result saveConfig(long waitMillis) {
            saves++;
            return authorityOnline ? ConfigUpdater.Result.success() : new ConfigUpdater(this, executor).sendAndBlock(waitMillis);
        }
    }
}
