package com.renrilin.deviceinformation.os.mac

import com.renrilin.deviceinformation.os.OsBasedNativeProperties
import com.renrilin.deviceinformation.properties.AbstractOsProperties
import com.renrilin.deviceinformation.properties.OperatingSystemRole
import com.renrilin.deviceinformation.properties.SystemProperty

/**
 * Contains use cases specific to Mac based systems.
 *
 * @property systemProperty [SystemProperty]
 */
public open class MacBasedNativeProperties(
  systemProperty: SystemProperty,
) : AbstractOsProperties(systemProperty),
  OsBasedNativeProperties {
  /**
   * Gets the OS version.
   *
   * Checks using command-line first and falls back to the "os.version" property.
   *
   * @return OS version value.
   */
  override val osVersion: String get() {
    // Exceptions and blank output from sw_vers are both swallowed here and fall back to the
    // os.version property.
    try {
      val versionCommand = listOf("sw_vers", "-productVersion")
      val macOsVersion = runSystemCommand(versionCommand)
      if (macOsVersion.isNotBlank()) {
        return macOsVersion
      }
    } catch (e: Exception) {
      // fall through
    }
    return systemProperty.get("os.version")
  }

  /**
   * Gets the architecture of your Mac system.
   *
   * Determines the kernel version of the system of the current Mac. If the Kernel version contains
   * "arm64", then the Mac system is determined to be on an arm64 architecture.
   *
   * Returns "arm64" for a Mac system on the arm64 architecture. Otherwise, it returns the
   * system's architecture property value.
   *
   * @return Architecture of Mac system.
   */
  override val osArch: String get() {
    // Compared against the lowercased uname -v output, so "ARM64" in the kernel string also
    // matches.
    val arm64 = "arm64"

    try {
      val kernelCommand = listOf("uname", "-v")

      val macOsKernelVersion = runSystemCommand(kernelCommand)

      if (macOsKernelVersion.isNotBlank()) {
        if (macOsKernelVersion.lowercase().contains(arm64)) {
          return arm64
        }
      }
    } catch (e: Exception) {
      // fall through
    }
    // Reached when the command throws, returns blank, or its output lacks arm64.
    return systemProperty.get("os.arch")
  }

  /**
   * Gets the OS name.
   *
   * Checks using command-line first and falls back to the "os.name" property.
   *
   * @return OS name value.
   */
  override val osName: String get() {
    try {
      val nameCommand = listOf("sw_vers", "-productName")
      val macOsName = runSystemCommand(nameCommand)
      if (macOsName.isNotBlank()) {
        // Only the first lowercase "m" is capitalised, e.g. "macOS" becomes "MacOS".
        return macOsName.replaceFirst("m".toRegex(), "M")
      }
    } catch (e: Exception) {
      // fall through
    }
    return systemProperty.get("os.name")
  }

  /**
   * Gets the system ComputerName.
   *
   * @return ComputerName of the machine.
   */
  override fun osHostname(): String {
    // Unlike the other getters here, this has no try/catch or fallback, so a command failure
    // reaches the caller.
    return runSystemCommand(macCommand)
  }

  /**
   * Gets the role of the runtime OS.
   *
   * @return [OperatingSystemRole] of the machines OS.
   */
  override fun role(): OperatingSystemRole {
    return OperatingSystemRole.NOT_APPLICABLE
  }

  public companion object {
    public val macCommand: List<String> = listOf("scutil", "--get", "ComputerName")
  }
}
