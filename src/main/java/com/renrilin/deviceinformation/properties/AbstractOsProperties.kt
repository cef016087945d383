/*
 * Builds a description of the OS and JVM as a Properties object for OsInformation, reading raw
 * values through an injected SystemProperty lookup. Subclasses supply the role and hostname, and
 * they may override the name, architecture and version. The Java version and time zone always come
 * straight from the lookup. A helper runs an external command and returns its standard output as
 * text.
 */
package com.renrilin.deviceinformation.properties

import com.renrilin.deviceinformation.Code42SpecificProperty
import com.renrilin.deviceinformation.JavaAvailableProperty
import com.renrilin.deviceinformation.OsInformation
import com.renrilin.deviceinformation.OsInformationProperty
import com.renrilin.logging.LoggerFactory
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Properties

abstract class AbstractOsProperties(protected val systemProperty: SystemProperty) : OsInformation {
    protected abstract fun role(): OperatingSystemRole

    protected abstract fun osHostname(): String

    protected open val osName: String
        get() = systemProperty["os.name"]

    protected open val osArch: String
        get() = systemProperty["os.arch"]

    protected open val osVersion: String
        get() = systemProperty["os.version"]

    private val javaVersion: String
        get() = systemProperty["java.version"]

    private val timeZone: String
        get() = systemProperty.timezone()

    /**
     * Builds a new Properties object on every read, so each access calls role() and osHostname()
     * again. The patch entry is always set to "true".
     */
    override val properties: Properties
        get() = Properties().apply {
            setProperty(OsInformationProperty.OS_ROLE.value, role().toString())

            setProperty(JavaAvailableProperty.OS_HOSTNAME.value, osHostname())

            setProperty(JavaAvailableProperty.JAVA_VERSION.value, javaVersion)

            setProperty(JavaAvailableProperty.OS_ARCH.value, osArch)

            setProperty(JavaAvailableProperty.OS_NAME.value, osName)

            setProperty(JavaAvailableProperty.OS_VERSION.value, osVersion)

            setProperty(JavaAvailableProperty.TIMEZONE.value, "" + timeZone)

            setProperty(Code42SpecificProperty.C2B_PATCH.value, "true")
        }

    fun runSystemCommand(command: List<String>): String {
        val builder = ProcessBuilder()
        // The child process starts with no environment variables inherited from this JVM.
        builder.environment().clear()
        builder.command(command)
        val process = builder.start()
        // Blocks until the command exits. A nonzero exit code is only logged, and the output is
        // still read and returned.
        val errorCode = process.waitFor()
        if (errorCode != 0) {
            log.warn("An error has occurred while trying to determine the OS Hostname. ErrorCode = $errorCode, SystemCommand = $command")
        } else {
            log.debug("Successfully executed SystemCommand = $command")
        }
        val output = StringBuilder()
        val reader =
            BufferedReader(InputStreamReader(process.inputStream))
        try {
            // Joins lines with the platform line separator and adds none after the last line, so
            // output "a\nb\n" comes back as "a", then the separator, then "b".
            var line: String? = reader.readLine()
            while (line != null) {
                output.append(line)
                line = reader.readLine()
                if (line != null) {
                    output.append(System.lineSeparator())
                }
            }
        } finally {
            reader.close()
        }
        val outputString = output.toString()
        log.debug("SystemCommand output = $output")
        return outputString
    }

    companion object {
        private val log =
            LoggerFactory.getLogger(javaClass)
    }
}
