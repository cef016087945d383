package com.renrilin.deviceinformation.os

import com.renrilin.deviceinformation.properties.OperatingSystemRole

/**
 * Defines specific use cases that some probes need based on the OS.
 */
public interface OsBasedNativeProperties {
  /**
   * Gets the OS hostname depending on your OS.
   *
   * @return Computer name.
   */
  public fun osHostname(): String

  /**
   * Gets the role of the runtime OS.
   *
   * @return [OperatingSystemRole] of the machines OS.
   */
  public fun role(): OperatingSystemRole
}
