package com.renrilin.deviceinformation.os.windows

import com.renrilin.deviceinformation.os.OsBasedNativeProperties
import com.renrilin.deviceinformation.properties.AbstractOsProperties
import com.renrilin.deviceinformation.properties.OperatingSystemRole
import com.renrilin.deviceinformation.properties.SystemProperty
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import javax.inject.Inject

/**
 * Contains use cases and helper methods for windows based systems.
 *
 * @property systemProperty [SystemProperty]
 */
public open class WindowsBasedNativeProperties @Inject constructor(
  systemProperty: SystemProperty,
) : AbstractOsProperties(systemProperty), OsBasedNativeProperties {

  private val log: Logger = LoggerFactory.getLogger(javaClass)

  /**
   * Gets the OS hostname by getting the value from the windows environment.
   *
   * @return Computer name.
   */
  override fun osHostname(): String {
    // Reads the environment variable rather than running a command.
    return System.getenv(COMPUTER_NAME)
  }

  /**
   * Gets the role of the runtime OS.
   *
   * @return [OperatingSystemRole] of the machines OS.
   */
  override fun role(): OperatingSystemRole {
    // isServer returns false on any failure, so errors are reported as CLIENT.
    return if (isServer()) {
      OperatingSystemRole.SERVER
    } else {
      OperatingSystemRole.CLIENT
    }
  }

  /**
   * Gets the OS version from registries.
   *
   * @return version of OS.
   */
  override val osVersion: String get() {
    return try {
      // The build number is read first because both output formats need it.
      val currentBuild = Advapi32Util.registryGetStringValue(
        WinReg.HKEY_LOCAL_MACHINE,
        "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
        "CurrentBuildNumber"
      )
      // If CurrentMinorVersionNumber exists, the version is major.minor.build, e.g. 10, 0 and
      // "19045" give "10.0.19045". Any registry read failure falls back to os.version.
      if (Advapi32Util.registryValueExists(
          WinReg.HKEY_LOCAL_MACHINE,
          "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
          "CurrentMinorVersionNumber"
        )
      ) {
        val currentMajor = Advapi32Util.registryGetIntValue(
          WinReg.HKEY_LOCAL_MACHINE,
          "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
          "CurrentMajorVersionNumber"
        )
        val currentMinor = Advapi32Util.registryGetIntValue(
          WinReg.HKEY_LOCAL_MACHINE,
          "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
          "CurrentMinorVersionNumber"
        )

        String.format("%d.%d.%s", currentMajor, currentMinor, currentBuild)
      } else {
        // No separate major/minor values; use the CurrentVersion string.
        val currentMajor = Advapi32Util.registryGetStringValue(
          WinReg.HKEY_LOCAL_MACHINE,
          "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
          "CurrentVersion"
        )

        // Example: CurrentVersion "6.1" with build "7601" gives "6.1.7601".
        String.format("%s.%s", currentMajor, currentBuild)
      }
    } catch (exception: Exception) {
      // Fall back to the os.version system property.
      System.getProperties().getProperty("os.version")
    }
  }

  /**
   * Checks if the windows operating system is a server operating system.
   *
   * Uses VerifyVersionInfo from kernel32.
   *
   * @return True if machine is a server.
   */
  open fun isServer(): Boolean {
    // VerifyVersionInfo is true only when the product type equals workstation, so negating it
    // counts any non-workstation type as a server.
    return try {
      val kernel = KernelInstance.get()

      // Initialize the OSVERSIONINFOEX structure (1 = workstation product type).
      val versionInfo = WinNT.OSVERSIONINFOEX()
      versionInfo.wProductType = 1

      // Initialize the condition mask (128 = product type, 1 = equal).
      val dwlConditionMask = kernel.VerSetConditionMask(
        WinDef.ULONGLONG(0L),
        WinDef.DWORD(128L),
        WinDef.BYTE(1L)
      )

      // Perform the test.
      return !kernel.VerifyVersionInfo(
        versionInfo,
        WinDef.DWORD(128L),
        dwlConditionMask
      )
    } catch (exception: Exception) {
      // Failures, including loading kernel32, are logged and then treated as not a server.
      log.error("Failed to determine if Windows operating system is a server operating system.", exception)
      false
    }
  }

  public companion object {

    /**
     * Environment variable read by osHostname.
     */
    public const val COMPUTER_NAME = "COMPUTERNAME"
  }
}
