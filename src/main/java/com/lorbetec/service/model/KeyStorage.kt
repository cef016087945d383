/*
 * Contract for reading, saving and clearing a single stored login key.
 */
package com.lorbetec.service.model

import com.renrilin.archive.key.IArchiveKey

interface KeyStorage {
    fun getLoginKey(): IArchiveKey?
    fun saveLoginKey(key: IArchiveKey)
    fun clearLoginKey()
}
