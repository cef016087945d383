package com.ixlatra.service.ui.http;

import com.ixlatra.service.Unconstructed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.ReplaceDeviceModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.http.rest.LocalArchiveRestHandler;
import com.ixlatra.service.ui.http.rest.PathWritableRestHandler;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.io.FileSystemData;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.IClientRuntime;
import com.google.common.eventbus.EventBus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backup selection on a folder tree: the legacy GetRootPaths and GetChildrenPaths messages
 * read from JSON as LegacyHttpHandler reads them, answered by UIController through a legacy HTTP
 * session; /v1/PathWritable and /v1/LocalArchive on the same tree.
 */
class PathBrowsingTest {

    @TempDir
    java.nio.file.Path dir;

    @Test
    void rootsAndChildrenCarryTheSelectionAndSelectedPathsMissingOnDisk() throws Exception {
        Files.createDirectories(dir.resolve("docs"));
        Files.writeString(dir.resolve("notes.txt"), "x");
        Files.writeString(dir.resolve("skip.tmp"), "x");
        String root = dir.toString();
        App app = new App();
        PathSet selection = new PathSet();
        selection.addPaths(List.of(new PathV3(root + "/docs", null, true, true), new PathV3(root + "/gone/deep", null, true, true)));
        app.config.serviceBackup.backup.backupSets.get(1L).backupPaths.pathSet.setValue(selection);
        // The rules as the UI sends them with the set's selection.
        String rules = "\"rules\": {\"pathSet\": {\"paths\": [{\"path\": \"" + root + "/docs\", \"directory\": true, \"selected\": true},"
                + " {\"path\": \"" + root + "/gone/deep\", \"directory\": true, \"selected\": true}]},"
                + " \"userExcludes\": [{\"pattern\": \".*\\\\.tmp\", \"regularExpression\": true}]}";

        JsonObject roots = ask(app, GetRootPathsMessage.class, "{\"backupSetId\": \"1\", " + rules + "}");
        JsonObject slash = roots.getAsJsonArray("roots").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(p -> p.get("path").getAsString().equals("/")).findFirst().orElseThrow();
        assertTrue(slash.get("exists").getAsBoolean());
        assertEquals("PARTIALLY_SELECTED", slash.get("selectionCode").getAsString());

        String children = "{\"backupSetId\": \"1\", " + rules + ", \"parentPath\": {\"path\": \"" + root + "\", \"directory\": true},"
                + " \"startIndex\": %d, \"batchSize\": %d}";
        JsonObject all = ask(app, GetChildrenPathsMessage.class, children.formatted(0, 10));
        assertEquals(4, all.get("totalCount").getAsInt());
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        all.getAsJsonArray("children").forEach(p -> byName.put(p.getAsJsonObject().get("path").getAsString().substring(root.length() + 1),
                p.getAsJsonObject()));
        assertEquals(List.of("docs", "gone", "notes.txt", "skip.tmp"), List.copyOf(byName.keySet()));
        assertEquals("SELECTED", byName.get("docs").get("selectionCode").getAsString());
        assertEquals("NOT_SELECTED", byName.get("notes.txt").get("selectionCode").getAsString());
        JsonObject gone = byName.get("gone");
        assertFalse(gone.get("exists").getAsBoolean(), "selected below, missing on disk: " + gone);
        assertTrue(gone.get("directory").getAsBoolean() && gone.get("selected").getAsBoolean(), gone.toString());
        assertEquals("PARTIALLY_SELECTED", gone.get("selectionCode").getAsString());
        assertTrue(byName.get("skip.tmp").get("excludedForUser").getAsBoolean());
        assertFalse(byName.get("notes.txt").get("excludedForUser").getAsBoolean());

        // One page: children 1 and 2 of the four, with the full count.
        JsonObject page = ask(app, GetChildrenPathsMessage.class, children.formatted(1, 2));
        assertEquals(4, page.get("totalCount").getAsInt());
        assertEquals(List.of(root + "/gone", root + "/notes.txt"),
                page.getAsJsonArray("children").asList().stream().map(p -> p.getAsJsonObject().get("path").getAsString()).toList());
    }

    @Test
    void pathWritableAndLocalArchiveOnADriveFolder() throws Exception {
        Files.createDirectories(dir.resolve("usb"));
        Files.writeString(dir.resolve("file.txt"), "x");
        App app = new App();
        String usb = dir.resolve("usb").toString(), file = dir.resolve("file.txt").toString(), missing = dir.resolve("no").toString();

        String body = new PathWritableRestHandler(app, null).post(new BodyParams(
                "{\"paths\": [\"" + usb + "\", \"" + missing + "\", \"\"]}"), null).body;
        JsonObject paths = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("paths");
        assertTrue(paths.get(usb).getAsBoolean());
        assertFalse(paths.get(missing).getAsBoolean());
        assertFalse(paths.get("").getAsBoolean());
        try (var left = Files.list(dir.resolve("usb"))) {
            assertEquals(0, left.count(), "the write test leaves nothing behind");
        }

        // An archive of device 42 kept on the drive is found and described.
        Files.createDirectories(dir.resolve("usb/42"));
        Files.writeString(dir.resolve("usb/42/cp.properties"), "guid=42\n");
        HttpResponse found = new LocalArchiveRestHandler(app, null).get(null,
                new QueryParams(Map.of("path", new String[] { usb }, "deviceGuid", new String[] { "42" })));
        assertEquals(200, found.statusCode, found.body);
        JsonObject archive = JsonParser.parseString(found.body).getAsJsonObject().getAsJsonObject("archiveProperties");
        assertEquals("42", archive.get("guid").getAsString(), found.body);
        assertTrue(archive.has("size"), found.body);

        for (String path : new String[] { file, missing }) {
            HttpResponse response = new LocalArchiveRestHandler(app, null).get(null,
                    new QueryParams(Map.of("path", new String[] { path }, "deviceGuid", new String[] { "42" })));
            assertEquals(400, response.statusCode, path);
            assertTrue(response.body.contains("INVALID_MANIFEST_PATH"), response.body);
        }
    }

    /** Reads the message from JSON and hands it to the UI in a legacy HTTP session, as LegacyHttpHandler does. */
    private static JsonObject ask(App app, Class<? extends IMessage> type, String json) throws Exception {
        IMessage msg = new RestJsonBuilder().create().fromJson(json, type);
        LegacyHttpSession session = new LegacyHttpSession.Builder().setMessage(msg).setMessageTypeKey(IMessage.class)
                .setNetworkChannel(new HttpNetworkChannel(msg, app.runtime, app)).build();
        app.ui.connectHttp(session);
        try {
            UIController.class.getMethod("receiveMessage", type).invoke(app.ui, msg);
            List<IHttpMessage> responses = session.getResponse();
            assertEquals(1, responses.size());
            return JsonParser.parseString(responses.get(0).toJson()).getAsJsonObject();
        } finally {
            app.ui.disconnectHttp(session);
        }
    }

    /** The built-in default config; commands get their members from Guice and run on the caller's thread. */
    private static final class App extends CPService {
        final ServiceConfig config = new ServiceConfig(null, java.nio.file.Path.of("conf"), "test");
        final ServiceModel model = ServiceModel.create();
        final EventBus eventBus = new EventBus();
        final Runtime runtime = new Runtime(config);
        final UIController ui;

        App() throws Exception {
            // The parts the UI observes, as the model's init makes them (it also needs the storage).
            for (Object part : new Object[] { new SocialNetworkModel(runtime.configService), new ReplaceDeviceModel() }) {
                String name = part.getClass().getSimpleName();
                Field field = ServiceModel.class.getDeclaredField(Character.toLowerCase(name.charAt(0)) + name.substring(1));
                field.setAccessible(true);
                field.set(model, part);
            }
            Constructor<?> c = UIController.class.getDeclaredConstructors()[0];
            for (Constructor<?> each : UIController.class.getDeclaredConstructors()) {
                c = each.getParameterCount() > c.getParameterCount() ? each : c;
            }
            c.setAccessible(true); // the constructor "for unit tests" that takes the runtime
            ui = (UIController) c.newInstance(this, null, null, null, runtime, new FileUtilityService(), null, new FileSystemData(), null);
        }

        @Override
        public IApiClientRuntime getRuntime() {
            return runtime;
        }

        @Override
        public ServiceConfig getConfig() {
            return config;
        }

        @Override
        public ServiceModel getModel() {
            return model;
        }

        @Override
        public EventBus getEventBus() {
            return eventBus;
        }

        @Override
        public UIController getUI() {
            return ui;
        }

        /** Made without its constructor, which needs the whole running service; the archive lookup needs only these. */
        @Override
        public BackupController getBackupController() {
            try {
                BackupController backup = Unconstructed.allocate(BackupController.class);
                for (Object[] field : new Object[][] { { "app", this }, { "fileUtilityService", new FileUtilityService() } }) {
                    Field each = BackupController.class.getDeclaredField((String) field[0]);
                    each.setAccessible(true);
                    each.set(backup, field[1]);
                }
                return backup;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Runtime implements IApiClientRuntime, IClientRuntime {
        private final Injector injector;
        final IServiceConfig configService;

        Runtime(ServiceConfig config) {
            configService = (IServiceConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { IServiceConfig.class }, (proxy, method, args) -> {
                        if (method.getName().equals("getConfig")) {
                            return config;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    });
            injector = Guice.createInjector(binder -> {
                binder.bind(IServiceConfig.class).toInstance(configService);
                binder.bind(IClientRuntime.class).toInstance(this);
            });
        }

        @Override
        public <T> T run(ApiClientCmd<T> command) {
            injector.injectMembers(command);
            return command.exec();
        }

        @Override
        public <T> T run(ClientCmd<T> command) {
            injector.injectMembers(command);
            return command.exec();
        }

        @Override
        public <T> Future<T> runAsync(ApiClientCmd<T> command) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> Future<T> runAsync(ClientCmd<T> command) {
            throw new UnsupportedOperationException();
        }
    }
}
