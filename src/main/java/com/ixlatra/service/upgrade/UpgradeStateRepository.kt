/*
 * Keeps the latest upgrade failure under one storage key. The value is set either from an enum or
 * from a string such as "PF_FAILED_TO_APPLY:42". getFailure returns that string or null, and
 * removeFailure clears it.
 */
package com.ixlatra.service.upgrade

import com.renrilin.kotlin.getOrNull
import com.renrilin.service.storage.UniversalStorageService
import javax.inject.Inject

class UpgradeStateRepository @Inject constructor(
    val storage: UniversalStorageService
) {
    fun getFailure(): String? = storage.getPropertyString(FAILURE_KEY).getOrNull()

    fun setFailure(failure: UpgradeFailure) {
        storage.setPropertyEnum(FAILURE_KEY, failure)
    }

    fun setFailure(failure: String) {
        storage.setPropertyString(FAILURE_KEY, failure)
    }

    fun removeFailure() {
        storage.removeProperty(FAILURE_KEY)
    }

    companion object {
        private const val FAILURE_KEY = "upgrade_failure"
    }
}
