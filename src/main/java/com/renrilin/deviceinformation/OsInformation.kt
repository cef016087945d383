package com.renrilin.deviceinformation

import java.util.Properties

/**
 * Defines interface to interact with operating system properties
 */
public interface OsInformation {
    /**
     * Get all available properties values for the Operating System.
     */
    public val properties: Properties
}
