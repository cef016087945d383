package com.renrilin.engine.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.renrilin.diagnostic.AgentDiagnosticService;
import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.diag.asynctask.AsyncTaskTrackingService;
import com.renrilin.engine.diag.asynctask.IAsyncTaskTrackingService;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.SettingDefinition;
import com.google.common.eventbus.EventBus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.google.inject.name.Names;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Diagnostics: GET /diag reports the engine diagnostic responders the service holds
 * (here the agent report and the async task tracker, made by Guice as the authorized tier makes
 * them), or the state of one async task.
 */
class EngineDiagnosticRestHandlerTest {

    private final Injector injector = Guice.createInjector(binder -> {
        binder.bindScope(AuthScope.class, Scopes.SINGLETON);
        binder.bind(EventBus.class).toInstance(new EventBus());
        binder.bind(EventBus.class).annotatedWith(Names.named("v3Engine")).toInstance(new EventBus());
        binder.bind(ISettingsManager.class).toInstance(new DefaultSettings());
        binder.bind(IAsyncTaskTrackingService.class).to(AsyncTaskTrackingService.class);
    });
    private final AsyncTaskTrackingService tasks = injector.getInstance(AsyncTaskTrackingService.class);
    private final EngineDiagnosticRestHandler handler = new EngineDiagnosticRestHandler(new App(), null);

    @Test
    void reportsEveryResponderOrTheNamedOnesAndLeavesOutOneThatFails() throws Exception {
        AsyncTaskStatus task = tasks.generateTaskMonitor();

        JsonObject all = get(Map.of());

        assertEquals(Set.of("AgentDiagnosticService", "AsyncTaskTrackingService"), all.keySet());
        JsonObject report = all.getAsJsonObject("AgentDiagnosticService").getAsJsonObject("DiagnosticReport");
        assertEquals("REQUESTED", report.get("reason").getAsString());
        assertEquals(String.valueOf(AgentDiagnosticService.SESSION_UID), report.get("agentInstanceId").getAsString());
        JsonObject agent = report.getAsJsonObject("agentDiagnostics");
        assertEquals(CPVersion.asString(), agent.get("agentBuildNumber").getAsString());
        assertEquals(ProcessHandle.current().pid(), agent.getAsJsonObject("agentProcessDiagnostics").get("pid").getAsLong());
        assertEquals(System.getProperty("java.vm.version"), agent.getAsJsonObject("jvmDiagnostics").get("javaVersion").getAsString());
        JsonObject device = report.getAsJsonObject("deviceDiagnostics");
        assertTrue(device.get("memTotalBytes").getAsLong() > 0, device.toString());
        assertTrue(device.getAsJsonArray("systemLoadRecent").isEmpty(), "no background collection was started");

        JsonObject one = get(Map.of("services", "AsyncTaskTrackingService,Broken"));

        assertEquals(Set.of("AsyncTaskTrackingService"), one.keySet());
        assertEquals("[{\"" + task.getTaskId() + "\":\"STARTED\"}]",
                one.getAsJsonObject("AsyncTaskTrackingService").get("Tasks").toString());
    }

    @Test
    void aTaskIsReportedByItsStateAndAnUnknownOneAsExpired() throws Exception {
        AsyncTaskStatus task = tasks.generateTaskMonitor();
        String id = String.valueOf(task.getTaskId());

        assertEquals("{\"Status\":\"STARTED\"}", get(Map.of("task", id, "services", "AgentDiagnosticService")).toString());
        task.finishTask();
        assertEquals("{\"Status\":\"COMPLETED\"}", get(Map.of("task", id)).toString());
        assertEquals("{\"Status\":\"EXPIRED\"}", get(Map.of("task", "12345")).toString());
    }

    private JsonObject get(Map<String, String> params) throws Exception {
        HttpResponse response = handler.get(null, new QueryParams(params.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new String[] {e.getValue()}))));
        return JsonParser.parseString(response.body).getAsJsonObject();
    }

    /** A responder whose diagnostics fail. */
    private static final class Broken implements IEngineDiagResponder {
        @Override
        public JsonElement getDiagnostics() {
            throw new IllegalStateException("broken");
        }
    }

    /** The service's responders and a runtime that runs commands with members injected. */
    private final class App extends CPService {
        @Override
        public Set<IEngineDiagResponder> getDiagnosticResponders() {
            return Set.of(injector.getInstance(AgentDiagnosticService.class), tasks, new Broken());
        }

        @Override
        public IApiClientRuntime getRuntime() {
            return new IApiClientRuntime() {
                @Override
                public <T> T run(ApiClientCmd<T> cmd) {
                    injector.injectMembers(cmd);
                    return cmd.exec();
                }

                @Override
                public <T> Future<T> runAsync(ApiClientCmd<T> cmd) {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    private static final class DefaultSettings implements ISettingsManager {
        @Override
        public <T> T getGeneralSetting(SettingDefinition<T> definition) {
            return definition.getDefaultValue();
        }

        @Override
        public <T> T getBackupSetSetting(SettingDefinition<T> definition, long backupSetId) {
            return definition.getDefaultValue();
        }

        @Override
        public void retrieveSettingsFromAuthority() {
        }
    }
}
