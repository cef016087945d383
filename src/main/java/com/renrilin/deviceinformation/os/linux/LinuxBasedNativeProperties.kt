package com.renrilin.deviceinformation.os.linux

import com.renrilin.deviceinformation.os.OsBasedNativeProperties
import com.renrilin.deviceinformation.properties.AbstractOsProperties
import com.renrilin.deviceinformation.properties.OperatingSystemRole
import com.renrilin.deviceinformation.properties.SystemProperty

/**
 * Gets specific properties for Linux based systems.
 *
 * @property systemProperty [SystemProperty]
 */
public open class LinuxBasedNativeProperties(
  systemProperty: SystemProperty,
) : AbstractOsProperties(systemProperty),
  OsBasedNativeProperties {
  /**
   * Gets the OS hostname by getting the hostname from the system command.
   *
   * @return Hostname of machine
   */
  override fun osHostname(): String {
    // Runs the plain hostname command with no fallback, so any failure from runSystemCommand
    // reaches the caller.
    return runSystemCommand(linuxCommand)
  }

  /**
   * Gets the role of the runtime OS.
   *
   * @return [OperatingSystemRole] of the machines OS.
   */
  override fun role(): OperatingSystemRole {
    // Linux always reports NOT_APPLICABLE, so no client/server check is made.
    return OperatingSystemRole.NOT_APPLICABLE
  }

  public companion object {
    /**
     * Single-element list: the program name with no arguments.
     */
    public val linuxCommand: List<String> = listOf("hostname")
  }
}
