/*
 * Holds one setting's value for a key name and scope, optionally tied to a backup set, along with
 * lock and saved flags.
 */
package com.lorbetec.service.settings

import com.renrilin.service.settings.SettingScope
import com.renrilin.setting.SettingDefinition
import org.apache.commons.lang3.StringUtils

// Equality, hashing and copying only consider the key, scope and backup set.
data class SettingValue private constructor(
    val keyName: String,
    val scope: SettingScope,
    val backupSetId: Long?,
) {
    /**
     * The value and lock flag are set only by the secondary constructors; isSaved can be changed
     * by any caller.
     */
    var value: String? = null
        private set
    var isLocked: Boolean = false
        private set
    var isSaved: Boolean = false

    @JvmOverloads
    constructor(
        keyName: String,
        value: String?,
        scope: SettingScope,
        isLocked: Boolean = false,
        backupSetId: Long? = null,
    ) : this(
        keyName = keyName,
        scope = scope,
        backupSetId = backupSetId
    ) {
        this.value = value
        this.isLocked = isLocked
    }

    /**
     * Takes the key name from the setting definition and passes everything else through unchanged.
     */
    @JvmOverloads
    constructor(
        setting: SettingDefinition<*>,
        value: String?,
        scope: SettingScope,
        isLocked: Boolean = false,
        backupSetId: Long? = null,
    ) : this(
        keyName = setting.name,
        value = value,
        scope = scope,
        isLocked = isLocked,
        backupSetId = backupSetId
    )

    /**
     * Valid only when the key name is not blank and a value is present; a key name of " " or a
     * null value makes it invalid.
     */
    val isValid: Boolean
        get() = StringUtils.isNotBlank(keyName) && value != null
}
