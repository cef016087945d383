package com.ixlatra.service.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlatra.service.Unconstructed;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The environment values in USMT's custom arguments are put in as they are: a Windows path keeps its backslashes. A
 * JVM's environment can't be changed, so a child JVM with the variable set runs the builder's expansion (this class's
 * main).
 */
class USMTArgumentsBuilderTest {

    /** Prints the text with its %NAME% references expanded by the builder. */
    public static void main(String[] args) throws Exception {
        final Method getEnvValues = USMTArgumentsBuilder.class.getDeclaredMethod("getEnvValues", String.class);
        getEnvValues.setAccessible(true);
        System.out.print(getEnvValues.invoke(Unconstructed.allocate(USMTArgumentsBuilder.class), args[0]));
    }

    @Test
    void keepsABackslashPathFromTheEnvironmentAsItIs() throws Exception {
        final ProcessBuilder child = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), getClass().getName(), "/ue:%PUBLIC%\\*");
        child.environment().put("PUBLIC", "C:\\Users\\Public");
        assertEquals("/ue:C:\\Users\\Public\\*", new String(child.redirectError(ProcessBuilder.Redirect.INHERIT).start().getInputStream().readAllBytes()));
    }

    @Test
    void leavesAVariableThatIsNotInTheEnvironmentAsWritten() throws Exception {
        final ProcessBuilder child = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), getClass().getName(), "/ue:%NO_SUCH_VAR%\\*");
        child.environment().remove("NO_SUCH_VAR");
        assertEquals("/ue:%NO_SUCH_VAR%\\*", new String(child.redirectError(ProcessBuilder.Redirect.INHERIT).start().getInputStream().readAllBytes()));
    }
}
