package com.renrilin.service.datakey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.SecureKeyLoginAttempt;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.jce.Code42CryptoProviderConfigurator;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.service.BaseClientCmd;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.utils.SystemPropertiesService;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveDataKeysUpdateApiCmdTest {

    private static final IArchiveKeyAbstractFactory V1 = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
    private final ICode42CryptoFallback cryptoFallback = Code42CryptoProviderConfigurator.normalMode().getFallback();
    private final IArchiveKey dataKey = V1.createArchiveKeyFactory().createWithoutMetadata();

    @TempDir
    File dir;

    private AuthorizedStorageService storage;
    private Injector injector;

    /**
     * The device's authorized store (LevelDB properties, protected values) in a temp folder. Its
     * database is handed in directly, as open() would take the folder from the agent's paths.
     */
    @BeforeEach
    void openStorage() throws Exception {
        storage = new AuthorizedStorageService(proxy(IServiceModel.class, args -> null), new LevelDbObfuscator(new byte[] {4, 2}), new AgentPaths(),
                new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        MetadataLevelDB db = new MetadataLevelDB(dir, false);
        Method setDb = AuthorizedStorageService.class.getSuperclass().getDeclaredMethod("setDb", MetadataLevelDB.class);
        setDb.setAccessible(true);
        setDb.invoke(storage, db);
        Method tables = AuthorizedStorageService.class.getSuperclass().getDeclaredMethod("makePropertiesTable");
        Method setTables = AuthorizedStorageService.class.getSuperclass().getDeclaredMethod("setPropertiesTable",
                tables.getReturnType());
        setTables.setAccessible(true);
        tables.setAccessible(true);
        setTables.invoke(storage, tables.invoke(storage));
        db.open();

        // Commands get their services injected and run on the caller's thread.
        IClientRuntimeService runtime = proxy(IClientRuntimeService.class, args -> {
            injector.injectMembers(args[0]);
            return ((BaseClientCmd<?>) args[0]).exec();
        });
        injector = Guice.createInjector(binder -> {
            binder.bind(AuthorizedStorageService.class).toInstance(storage);
            binder.bind(IClientRuntimeService.class).toInstance(runtime);
        });
    }

    /** An interface whose calls other than Object's go to onCall. */
    private static <T> T proxy(Class<T> type, Function<Object[], Object> onCall) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> type.getSimpleName();
                    default -> onCall.apply(args);
                }));
    }

    @AfterEach
    void closeStorage() {
        storage.close();
    }

    private ArchiveDataKeys update(SecurityKeyType type, IArchiveKey key, IEncryptedArchiveKey secureKey, IEncryptedArchiveKey secureKeyQA) {
        ArchiveDataKeysUpdateApiCmd cmd = new ArchiveDataKeysUpdateApiCmd(type, key, secureKey, secureKeyQA);
        injector.injectMembers(cmd);
        return cmd.exec();
    }

    @Test
    void aPrivatePasswordKeyIsStoredAndUnlocksOnlyWithItsPassword() {
        IEncryptedArchiveKey secureKey = V1.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, "right password").encrypt(dataKey);
        IEncryptedArchiveKey secureKeyQA = V1.createRecoveryBasedArchiveKeyEncryptor(cryptoFallback, "pet?", "rex").encrypt(dataKey);

        update(SecurityKeyType.PrivatePassword, dataKey, secureKey, secureKeyQA);
        ArchiveDataKeys stored = new ArchiveDataKeysGetCmd(storage).exec();

        assertEquals(SecurityKeyType.PrivatePassword, stored.getSecurityKeyType());
        assertEquals(dataKey, stored.getDataKey());
        SecureKeyLoginAttempt right = new SecureKeyLoginAttempt(cryptoFallback, stored.getSecureDataKey(), "right password");
        assertTrue(right.login());
        assertEquals(dataKey, right.getDataKey());
        assertFalse(new SecureKeyLoginAttempt(cryptoFallback, stored.getSecureDataKey(), "wrong password").login());
        assertEquals(dataKey, stored.getSecureDataKeyQA().getArchiveKey(
                V1.createRecoveryBasedArchiveKeyEncryptor(cryptoFallback, "pet?", "rex")));
    }

    @Test
    void aMissingQuestionKeyClearsItAndSwitchingToACustomKeyDropsTheStoredKeys() {
        IEncryptedArchiveKey secureKey = V1.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, "pw").encrypt(dataKey);
        update(SecurityKeyType.PrivatePassword, dataKey, secureKey,
                V1.createRecoveryBasedArchiveKeyEncryptor(cryptoFallback, "q", "a").encrypt(dataKey));

        ArchiveDataKeys keys = update(null, null, secureKey, null);
        assertEquals(SecurityKeyType.PrivatePassword, keys.getSecurityKeyType());
        assertEquals(secureKey, keys.getSecureDataKey());
        assertNull(keys.getSecureDataKeyQA());

        IArchiveKey customKey = V1.createArchiveKeyFactory().createCustomKey("my own passphrase");
        keys = update(SecurityKeyType.CustomKey, customKey, null, null);
        assertEquals(new ArchiveDataKeys(SecurityKeyType.CustomKey, customKey, null, null), keys);
    }

    @Test
    void switchingToACustomKeyWithTheStoredDataKeyKeepsIt() {
        update(SecurityKeyType.PrivatePassword, dataKey, V1.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, "pw").encrypt(dataKey), null);

        ArchiveDataKeys keys = update(SecurityKeyType.CustomKey, dataKey, null, null);
        assertEquals(new ArchiveDataKeys(SecurityKeyType.CustomKey, dataKey, null, null), keys);
    }
}
