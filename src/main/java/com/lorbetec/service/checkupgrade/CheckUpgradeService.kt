package com.lorbetec.service.checkupgrade

import com.renrilin.service.IAuthorizedService

/**
 * Implementations must also supply run() from Runnable and the IAuthorizedService members, so one
 * object can run as a task and answer status queries.
 */
interface CheckUpgradeService : IAuthorizedService, Runnable {

    /**
     * Returns the object that holds latest information about potential upgrades. This
     * is the method to use when wanting to get information about upgrades periodically.
     *
     * @return [Status].
     */
    fun status(): Status

    /**
     * Forces a call to Agent Upgrade service in order to check if there's a new upgrade
     * next available. This is a method to be called directly on a Service instead of getting
     * state of a potential upgrade by waiting for the service to poll for new upgrades.
     *
     * @return [AgentUpgradeResponseData] response from Agent Upgrade service
     */
    fun dryRun(): AgentUpgradeResponseData

}
