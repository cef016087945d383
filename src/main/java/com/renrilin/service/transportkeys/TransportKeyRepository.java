package com.renrilin.service.transportkeys;

import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.service.storage.UniversalStorageService;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Responsible for fetching the agent's transport key from some underlying store.
 */
public class TransportKeyRepository {

    private final UniversalStorageService storage;

    private static final String TRANSPORT_PUBLIC_KEY = "transportPublicKey";
    private static final String TRANSPORT_PRIVATE_KEY = "transportPrivateKey";

    @Inject
    TransportKeyRepository(UniversalStorageService storage) {
        this.storage = storage;
    }

    /**
     * Return the transport key pair.
     *
     * Returns the stored transport key pair, if one is found (and can be successfully parsed). Otherwise, generate it.
     */
    public KeyPair get() {
        // The two halves are stored under separate keys, so either one can be present without the
        // other.
        final Optional<byte[]> publicKeyArray = storage.getPropertyBytes(TRANSPORT_PUBLIC_KEY);
        final Optional<byte[]> privateKeyArray = storage.getPropertyBytes(TRANSPORT_PRIVATE_KEY);

        // A pair is rebuilt only when both halves are stored. If either is missing or fails to
        // parse, a new 2048-bit pair is generated and overwrites both entries, so later calls
        // return that same pair.
        if (publicKeyArray.isPresent() && privateKeyArray.isPresent()) {
            try {
                return new KeyPair(RSAKeyUtility.getPublicKey(publicKeyArray.get()),
                                   RSAKeyUtility.getPrivateKey(privateKeyArray.get()));
            } catch (GeneralSecurityException ignored) {
                // If the key is present, but can't be parsed as an RSA key pair (e.g. because it's been corrupted),
                // generate a new key and fall through.
            }
        }

        // If there isn't a usable transport key, generate one and store it
        final KeyPair keyPair = RSAKeyUtility.generateKeyPair(2048);
        set(keyPair);
        return keyPair;
    }

    /**
     * Replaces the stored transport key pair.
     *
     * @param transportKeyPair the new key pair
     */
    @Deprecated
    public void set(KeyPair transportKeyPair) {
        // Each half is stored as its standard encoding, which get() parses back through
        // RSAKeyUtility.
        storage.setPropertyBytes(TRANSPORT_PUBLIC_KEY, transportKeyPair.getPublic().getEncoded());
        storage.setPropertyBytes(TRANSPORT_PRIVATE_KEY, transportKeyPair.getPrivate().getEncoded());
    }
}
