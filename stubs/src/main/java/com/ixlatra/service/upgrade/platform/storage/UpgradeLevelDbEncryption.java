// Stand-in for the platform upgrade that moves the universal LevelDB from the legacy obfuscation
// key to the device-derived key, written from its callers and the storage classes of the tree.
package com.ixlatra.service.upgrade.platform.storage;

import com.ixlatra.service.upgrade.platform.IPlatformUpgrade;
import com.ixlatra.service.upgrade.platform.UpgradeUniversalStorageProvider;
import com.renrilin.crypto.IProtectData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.LevelDbKeyProvider;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.Pair;

import java.util.Collection;

import javax.inject.Inject;

/**
 * Applied when the universal storage opens with the current key, or when it doesn't open with the
 * legacy key either (nothing to move). Otherwise its properties are read with the legacy key and
 * written back with the current one.
 */
public class UpgradeLevelDbEncryption implements IPlatformUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeLevelDbEncryption.class);

    private final UpgradeUniversalStorageProvider storage;
    private final IProtectData dataProtector;

    @Inject
    UpgradeLevelDbEncryption(UpgradeUniversalStorageProvider storage, IProtectData dataProtector) {
        this.storage = storage;
        this.dataProtector = dataProtector;
    }

    private static LevelDbObfuscator legacyProtector() {
        return new LevelDbObfuscator(LevelDbKeyProvider.createLegacyKey());
    }

    @Override
    public boolean isAlreadyApplied() {
        try (UniversalStorageService current = storage.getUniversalStorage()) {
            return true;
        } catch (Exception e) {
            log.debug("Universal storage doesn't open with the current key", e);
        }
        try (UniversalStorageService legacy = storage.getUniversalStorage(legacyProtector(), true)) {
            return false;
        } catch (Exception e) {
            log.info("Universal storage opens with neither key, nothing to move");
            return true;
        }
    }

    @Override
    public void run() {
        Collection<Pair<String, byte[]>> properties;
        Collection<Pair<String, String>> systemProperties;
        try (UniversalStorageService legacy = storage.getUniversalStorage(legacyProtector(), true)) {
            properties = legacy.getProperties();
            systemProperties = legacy.getSystemProperties();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read universal storage with the legacy key", e);
        }
        try (UniversalStorageService current = storage.getUniversalStorage(dataProtector, false)) {
            current.setProperties(properties);
            current.setSystemProperties(systemProperties);
            current.setAccessibleFlag();
            log.info("Moved {} properties and {} system properties to the current key", properties.size(),
                    systemProperties.size());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to write universal storage with the current key", e);
        }
    }
}
