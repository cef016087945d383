/*
 * Keeps the login archive key in memory, backed by a universal storage property that holds it as
 * UTF-8 text from the V1 archive-key serializer. A read loads the key from storage lazily, a save
 * writes through to storage and a clear removes it from both places.
 */
package com.lorbetec.service.model

import com.renrilin.archive.key.ArchiveKeyAbstractFactory
import com.renrilin.archive.key.ArchiveKeyVersion
import com.renrilin.archive.key.IArchiveKey
import com.renrilin.kotlin.getOrNull
import com.renrilin.service.storage.UniversalStorageService
import javax.inject.Inject
import kotlin.text.Charsets

class KeyStorageImpl @Inject constructor(
    private val universalStorageService: UniversalStorageService,
) : KeyStorage {

    /**
     * In-memory cache, so storage is read at most once while a key is held.
     */
    private var loginKey: IArchiveKey? = null

    override fun getLoginKey(): IArchiveKey? {
        if (loginKey == null) {
            // If no property is stored the cache stays null and storage is read again on the next
            // call.
            universalStorageService.getPropertyBytes(LOGIN_KEY_NAME).getOrNull()?.let {
                val factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1)
                val serializer = factory.createArchiveKeySerializer()
                loginKey = serializer.deserialize(String(it, Charsets.UTF_8))
            }
        }

        return loginKey
    }

    override fun saveLoginKey(key: IArchiveKey) {
        // Saving the key that is already cached skips the storage write.
        if (loginKey != null && key == loginKey) {
            return
        }

        loginKey = key
        val factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1)
        val serializer = factory.createArchiveKeySerializer()
        universalStorageService.setPropertyBytes(LOGIN_KEY_NAME, serializer.serialize(key).toByteArray(Charsets.UTF_8))
    }

    override fun clearLoginKey() {
        // The stored property is removed first; only then is the cache dropped.
        universalStorageService.removeProperty(LOGIN_KEY_NAME)
        loginKey = null
    }
}
