package com.ixlatra.service.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.deviceinformation.OsInformation;
import com.renrilin.deviceinformation.OsInformationProvider;
import com.renrilin.deviceinformation.properties.JvmProperty;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.service.IApiClientRuntime;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Guice;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The dump command, typed as "dump &lt;section&gt;" and run by the command executor
 * without authorization: it writes the section asked for to the service log between start and end
 * lines; the engine section holds each engine diagnostic responder's report.
 */
class DumpCommandTest {

    private final List<String> lines = new ArrayList<>();
    private final LoggerContext logging = (LoggerContext) LogManager.getContext(false);
    private final LoggerConfig dumpLog = new LoggerConfig(DumpCommand.class.getName(), Level.INFO, false);
    private final Set<IEngineDiagResponder> responders = new LinkedHashSet<>();
    private CliExecutor executor;

    @BeforeEach
    void setUp() throws Exception {
        bridge("teardownGlobalInstance");
        // The platform tier's binding that the Linux distribution line needs.
        bridge("initGlobalInstance", (DependencyInjectionBridge.ServiceLocator) Guice.createInjector(
                binder -> binder.bind(OsInformation.class).toProvider(new OsInformationProvider(new JvmProperty())))::getInstance);
        AbstractAppender appender = new AbstractAppender("dump", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        dumpLog.addAppender(appender, Level.INFO, null);
        logging.getConfiguration().addLogger(dumpLog.getName(), dumpLog);
        logging.updateLoggers();

        CPService app = new CPService() {
            private final ServiceModel model = ServiceModel.create();

            @Override
            public ServiceModel getModel() {
                return model;
            }

            @Override
            public IApiClientRuntime getRuntime() {
                return null;
            }

            @Override
            public Set<IEngineDiagResponder> getDiagnosticResponders() {
                return responders;
            }
        };
        executor = CliExecutor.buildFromClasses(app, ImmutableSet.of(ServiceCommand.class));
    }

    @AfterEach
    void tearDown() throws Exception {
        logging.getConfiguration().removeLogger(dumpLog.getName());
        logging.updateLoggers();
        bridge("teardownGlobalInstance");
    }

    @Test
    void aSectionIsWrittenAloneBetweenTheStartAndEndLines() {
        responders.add(new Responder(1));

        dump("engine");

        assertEquals("INFO *********************** START DUMP engine ****************************", lines.get(0));
        assertTrue(lines.contains("INFO CPGUID = 0"), lines.toString());
        assertTrue(lines.contains("INFO CPVERSION: " + CPVersion.asString()), lines.toString());
        assertEquals("INFO *********************** END DUMP engine ****************************", lines.get(lines.size() - 1));
        int engine = lines.indexOf("INFO -------------- ENGINE DIAG --------------");
        assertEquals("INFO {\n  \"Responder\": {\n    \"files\": 1\n  }\n}", lines.get(engine + 1));
        assertEquals("INFO -------------- END ENGINE DIAG --------------", lines.get(engine + 2));
        assertFalse(lines.stream().anyMatch(l -> l.contains("SECURITY PROVIDER")), lines.toString());

        lines.clear();
        dump("Security-Providers");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("INFO Security Provider: SUN (")), lines.toString());
        assertFalse(lines.stream().anyMatch(l -> l.contains("ENGINE DIAG")), lines.toString());
    }

    @Test
    void aFailingResponderIsReportedAndTheDumpGoesOn() {
        responders.add(new Responder(-1));

        dump("engine");

        assertTrue(lines.contains("WARN Unable to get engine diagnostics"), lines.toString());
        assertTrue(lines.contains("INFO -------------- END ENGINE DIAG --------------"), lines.toString());
        assertTrue(lines.get(lines.size() - 1).contains("END DUMP engine"));
    }

    private void dump(String section) {
        List<CommandResult> results = executor.runAll("dump " + section);
        assertNull(results.get(0).getError(), results.get(0).toString());
    }

    /** Reports a file count; a negative one fails. */
    private static final class Responder implements IEngineDiagResponder {
        private final int files;

        Responder(int files) {
            this.files = files;
        }

        @Override
        public JsonElement getDiagnostics() {
            if (files < 0) {
                throw new IllegalStateException("no engine");
            }
            JsonObject o = new JsonObject();
            o.addProperty("files", files);
            return o;
        }
    }

    private static void bridge(String name, Object... args) throws Exception {
        Method m = args.length == 0 ? DependencyInjectionBridge.class.getDeclaredMethod(name)
                : DependencyInjectionBridge.class.getDeclaredMethod(name, DependencyInjectionBridge.ServiceLocator.class);
        m.setAccessible(true);
        m.invoke(null, args);
    }
}
