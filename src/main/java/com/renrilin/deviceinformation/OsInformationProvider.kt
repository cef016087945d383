package com.renrilin.deviceinformation

import com.renrilin.deviceinformation.os.linux.LinuxBasedNativeProperties
import com.renrilin.deviceinformation.os.mac.MacBasedNativeProperties
import com.renrilin.deviceinformation.os.windows.WindowsBasedNativeProperties
import com.renrilin.deviceinformation.properties.AbstractOsProperties
import com.renrilin.deviceinformation.properties.SystemProperty
import javax.inject.Provider

/**
 * Provider for getting the OS information of the OS runtime.
 *
 * @property systemProperty [SystemProperty]
 */
public open class OsInformationProvider(
  private val systemProperty: SystemProperty,
) : Provider<OsInformation> {
  /**
   * Gets the OS properties for the runtime operating system.
   */
  override fun get(): AbstractOsProperties {
    // Windows is tested before Mac. Any OS name matching neither, including unrecognised ones,
    // gets the Linux properties.
    return when {
      isWindows() -> WindowsBasedNativeProperties(systemProperty)
      isMac() -> MacBasedNativeProperties(systemProperty)
      else -> LinuxBasedNativeProperties(systemProperty)
    }
  }

  /**
   * Checks if the runtime operating system is Windows.
   *
   * @return True, if windows.
   */
  private fun isWindows(): Boolean {
    // Substring match on the lowercased os.name, e.g. "Windows 11" matches. This reads System
    // directly rather than through systemProperty.
    return System.getProperty("os.name").lowercase().indexOf("win") >= 0
  }

  /**
   * Checks if the runtime operating system is Mac.
   *
   * @return True, if Mac.
   */
  private fun isMac(): Boolean {
    // "Mac OS X" lowercases to "mac os x" and so matches.
    return System.getProperty("os.name").lowercase().indexOf("mac") >= 0
  }
}
