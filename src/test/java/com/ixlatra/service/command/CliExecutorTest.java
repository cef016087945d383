package com.ixlatra.service.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.engine.diag.EngineCommand;
import com.renrilin.service.IApiClientRuntime;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Typed commands: the executor built as UniversalModule builds it, commands made by a Guice
 * injector through the injection bridge as ClientServiceManager sets it up, on a device that is not
 * authorized yet.
 */
class CliExecutorTest {

    private static CliExecutor executor;

    @BeforeAll
    static void buildExecutor() throws Exception {
        Injector injector = Guice.createInjector();
        bridge("teardownGlobalInstance");
        bridge("initGlobalInstance", (DependencyInjectionBridge.ServiceLocator) injector::getInstance);

        CPService app = new CPService() {
            private final ServiceModel model = ServiceModel.create();

            @Override
            public ServiceModel getModel() {
                return model;
            }

            @Override
            public IApiClientRuntime getRuntime() {
                return null; // no API runtime is started; help and version don't use it
            }
        };
        executor = CliExecutor.buildFromClasses(app,
                ImmutableSet.of(ServiceCommand.class, AgentCommand.class, EngineCommand.class));
    }

    @AfterAll
    static void tearDown() throws Exception {
        bridge("teardownGlobalInstance");
    }

    private static void bridge(String name, Object... args) throws Exception {
        Method m = args.length == 0 ? DependencyInjectionBridge.class.getDeclaredMethod(name)
                : DependencyInjectionBridge.class.getDeclaredMethod(name, DependencyInjectionBridge.ServiceLocator.class);
        m.setAccessible(true);
        m.invoke(null, args);
    }

    @Test
    void runsEachCommaSeparatedCommandInTurn() {
        List<CommandResult> results = executor.runAll(
                "version,  version 1244688987125 , nosuch a b, version abc, time");

        assertEquals(5, results.size());
        assertNull(results.get(0).getError());
        assertEquals(CPVersion.asString(), results.get(0).getResult());
        assertEquals(1244688987125L, results.get(1).getResult());

        assertEquals(CPErrors.Command.UNKNOWN, results.get(2).getError());
        assertEquals("nosuch", results.get(2).getCommand().getName());

        // The command itself rejects a non-numeric version.
        assertEquals(CPErrors.Command.USAGE, results.get(3).getError());
        assertEquals("Usage: version [<versionTimestamp>]", results.get(3).getResult());

        // time needs an authorized device: refused before it is made or run.
        assertEquals(CPErrors.Global.SYSTEM, results.get(4).getError());
        assertTrue(results.get(4).toString().contains("not authorized"), results.get(4).toString());
    }

    @Test
    void aHelpTokenAfterTheNameGivesTheUsageOfEveryMapping() {
        List<CommandResult> results = executor.runAll(
                "version ?, upgrade -h, engine.v3.private.path.analyze help, version 1 -h");

        assertEquals("USAGE Usage: version [<versionTimestamp>]", results.get(0).toString());
        assertEquals("USAGE Usage: upgrade check|dryRun|status|clean", results.get(1).toString());
        assertEquals("USAGE Usage: engine.v3.private.path.analyze <path>", results.get(2).toString());
        // Only the first argument is read as a help token.
        assertEquals(1L, results.get(3).getResult());
    }

    @Test
    void blankInputListsTheVisibleCommands() {
        List<CommandResult> results = executor.runAll("  ");

        assertEquals(1, results.size());
        assertNull(results.get(0).getError());
        Collection<?> listed = assertInstanceOf(Collection.class, results.get(0).getResult());
        List<String> names = listed.stream().map(c -> ((CommandInfo) c).getName()).toList();
        assertTrue(names.contains("version") && names.contains("help"), names.toString());
        assertTrue(!names.contains("time"), "time is hidden: " + names);
    }
}
