/*
 * Keeps a JKS keystore holding one self-signed 2048-bit RSA key and certificate, which is
 * persisted as bytes along with its password in universal storage. On startup, init loads the
 * stored keystore or builds a new one, then renews the key and certificate when they expire within
 * 30 days. It also writes the certificate as a PEM file into the agent library directory. The
 * keystore and password fields stay null until init finishes, so the getters work only after
 * startUp has run successfully.
 */
package com.renrilin.service.ui.http;

import com.renrilin.crypto.NonFipsUsedThoughtfully;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.crypto.declarative.CertSignatureAlg;
import com.renrilin.crypto.declarative.IC42CertificateFactory;
import com.renrilin.crypto.declarative.X500Name;
import com.renrilin.crypto.jce.Code42JceException;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.Base64;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.lorbetec.service.AgentPaths;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.RandomStringUtils;

@Singleton
public class KeystoreService extends AbstractIdleService implements IUniversalService {

    private static final Logger log = LoggerFactory.getLogger(KeystoreService.class);

    public static final String SERVICE_CERTIFICATE_FILENAME = "service.pem";

    /**
     * Storage property names; the keystore bytes and the password that opens them are always
     * written together by saveKeystore.
     */
    private static final String KEYSTORE = "ui_http_keystore";
    private static final String KEYSTORE_PASSWORD = "ui_http_keystorePassword";
    private static final int PASSWORD_LENGTH = 64;

    private final UniversalStorageService universalStorageService;
    private final FileUtilityService fileUtilityService;
    private final AgentPaths agentPaths;
    private final ICode42CryptoFallback cryptoFallback;
    /**
     * Called only when storage holds no password yet; the protected constructor lets a fixed
     * supplier be passed in instead.
     */
    private final Supplier<String> randomPasswordSupplier;
    private final IC42CertificateFactory certificateFactory;

    /**
     * Assigned only at the very end of init, after loading, creating or renewing and writing the
     * certificate have all succeeded.
     */
    private KeyStore keystore;
    private String keystorePassword;

    public interface Properties {
        String TYPE = "JKS";
        String DNAME =
            "C=US, ST=Minnesota, L=Minneapolis, O=LorbeTec, OU=LorbeTec Service, CN=Default";
        /**
         * Turned into 3 * 365 = 1095 days of validity in createSelfSignedCert, so leap days are
         * not counted.
         */
        int VALIDITY_YEARS = 3;
        CertSignatureAlg SIG_ALG_NAME = CertSignatureAlg.RSA_SHA256;
        String ALIAS = "servicecert";
        /**
         * A certificate whose expiry falls within this many days from now is replaced at startup.
         */
        int RENEW_EXPIRED_CERT_DAYS = 30;
    }

    @Inject
    public KeystoreService(UniversalStorageService universalStorageService, FileUtilityService fileUtilityService,
                           AgentPaths agentPaths, IC42CertificateFactory certificateFactory,
                           ICode42CryptoFallback cryptoFallback) {
        // Produces 64 random letters and digits using a fresh SecureRandom; with start and end
        // both 0, RandomStringUtils picks its own range.
        this(universalStorageService, fileUtilityService, agentPaths, certificateFactory, cryptoFallback,
             () -> RandomStringUtils.random(PASSWORD_LENGTH, 0, 0, true, true, null,
                                            SecureRandomUtil.getNewInstance()));
    }

    protected KeystoreService(UniversalStorageService universalStorageService, FileUtilityService fileUtilityService,
                              AgentPaths agentPaths, IC42CertificateFactory certificateFactory,
                              ICode42CryptoFallback cryptoFallback, Supplier<String> randomPasswordSupplier) {
        this.universalStorageService = Objects.requireNonNull(universalStorageService);
        this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
        this.agentPaths = Objects.requireNonNull(agentPaths);
        this.certificateFactory = Objects.requireNonNull(certificateFactory);
        this.cryptoFallback = Objects.requireNonNull(cryptoFallback);
        this.randomPasswordSupplier = Objects.requireNonNull(randomPasswordSupplier);
    }

    @Override
    protected void startUp() {
        init();
        log.info("STARTED {}", getClass().getSimpleName());
    }

    @Override
    protected void shutDown() {
        log.info("STOPPED {}", getClass().getSimpleName());
    }

    public String getKeystorePassword() {
        // Throws NullPointerException if called before startUp has completed init.
        Objects.requireNonNull(keystorePassword);
        return keystorePassword;
    }

    public KeyStore getKeystore() {
        Objects.requireNonNull(keystore);
        return keystore;
    }

    private KeyStore createEmptyKeystore(String keystorePassword) throws Exception {
        KeyStore keystore = createJksKeystore();
        // Loading from a null stream is the KeyStore way to start an empty keystore, protected by
        // the given password.
        keystore.load(null, keystorePassword.toCharArray());
        return keystore;
    }

    @NonFipsUsedThoughtfully(justification = "Keystore can be non-FIPS; update justification if you know more")
    private KeyStore createJksKeystore() throws GeneralSecurityException {
        // The JKS instance is looked up while the fallback makes non-FIPS providers available; a
        // lookup failure is rethrown wrapped in Code42JceException.
        return cryptoFallback.withNonFipsProviders(() -> {
            try {
                return getKeystoreInstance();
            } catch (KeyStoreException e) {
                throw new Code42JceException(e);
            }
        });
    }

    @NonFipsUsedThoughtfully(justification = "Keystore can be non-FIPS; update justification if you know more")
    private KeyStore getKeystoreInstance() throws KeyStoreException {
        return KeyStore.getInstance(Properties.TYPE);
    }

    private KeyPair createKeyPair() {
        return RSAKeyUtility.generateKeyPair(2048);
    }

    private void init() {
        KeyStore keystore = null;

        // A stored password is reused, which is needed to open the stored keystore. A newly
        // generated one reaches storage only when saveKeystore runs.
        String keystorePassword =
            universalStorageService.getPropertyString(KEYSTORE_PASSWORD)
                                   .orElseGet(randomPasswordSupplier);

        try {
            keystore = loadKeystore(keystorePassword);
        } catch (Exception e) {
            // Outside a dev environment, an unreadable keystore stops startup. In dev it is logged
            // and keystore stays null, so a fresh keystore replaces the stored bytes using the
            // same password.
            if (!SystemProperties.isDevEnv()) {
                throw new DebugRuntimeException("Unable to load keystore", e);
            }
            log.warn("Unable to load keystore, ignoring to allow testing upgrades", e);
        }

        // Null means either that nothing was stored or that a load failed in a dev environment.
        if (keystore == null) {
            log.info("Creating keystore");
            try {
                keystore = createEmptyKeystore(keystorePassword);
                // The key entry must exist before saving; saving also stores the password, so the
                // next startup can open these bytes.
                initKeystoreWithNewKeyPair(keystore, keystorePassword);
                saveKeystore(keystore, keystorePassword);
            } catch (Exception e) {
                throw new DebugRuntimeException("Unable to init keystore", e);
            }
        } else {
            try {
                // An existing keystore is written back to storage only if renewal actually
                // replaces its entry.
                renewIfExpiring(keystore, keystorePassword);
            } catch (Exception e) {
                throw new DebugRuntimeException("Unable to review certificate", e);
            }
        }

        // Runs on every start, so the PEM file always matches the current entry, whether it is
        // new, renewed or unchanged.
        saveCertificate(keystore);

        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
    }

    private KeyStore loadKeystore(String keystorePassword) throws Exception {
        Optional<byte[]> keystoreBytes = universalStorageService.getPropertyBytes(KEYSTORE);
        // An absent property yields null, which init treats as a request to create a new keystore.
        if (keystoreBytes.isEmpty()) {
            return null;
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(keystoreBytes.get());
        KeyStore keystore = createJksKeystore();
        // A wrong password or damaged bytes make KeyStore.load throw, and init handles that as a
        // load failure.
        keystore.load(inputStream, keystorePassword.toCharArray());
        return keystore;
    }

    private void saveKeystore(KeyStore keystore, String keystorePassword) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        keystore.store(outputStream, keystorePassword.toCharArray());
        byte[] keystoreBytes = outputStream.toByteArray();
        universalStorageService.setPropertyBytes(KEYSTORE, keystoreBytes);
        universalStorageService.setPropertyString(KEYSTORE_PASSWORD, keystorePassword);
    }

    private void renewIfExpiring(KeyStore keystore, String keystorePassword) throws Exception {
        // Reads the certificate from the single entry stored under ALIAS, the one that
        // initKeystoreWithNewKeyPair writes.
        X509Certificate certificate = (X509Certificate) keystore.getCertificate(Properties.ALIAS);
        Date expirationDate = certificate.getNotAfter();
        Date now = Time.getNow();
        Date renewalDate = Time.add(now, Calendar.DAY_OF_MONTH, Properties.RENEW_EXPIRED_CERT_DAYS);

        // Suppose the certificate expires in 20 days: now plus 30 days falls after expiry, so it
        // is renewed. If it expires in 40 days, now plus 30 days falls before expiry, so it is
        // kept.
        boolean willExpireSoon = renewalDate.after(expirationDate);
        if (willExpireSoon) {
            log.info("Keystore entry has expired.  Creating new private key and certificate");
            initKeystoreWithNewKeyPair(keystore, keystorePassword);
            saveKeystore(keystore, keystorePassword);
        } else {
            log.info("Keystore entry is still valid.");
        }
    }

    private void initKeystoreWithNewKeyPair(KeyStore keystore, String keystorePassword) throws Exception {
        KeyPair keyPair = createKeyPair();

        X509Certificate[] chain = new X509Certificate[1];
        chain[0] = createSelfSignedCert(keyPair);

        // setKeyEntry overwrites any existing entry with the same alias, which is how renewal
        // replaces the old key and certificate.
        keystore.setKeyEntry(Properties.ALIAS, keyPair.getPrivate(), keystorePassword.toCharArray(), chain);
    }

    @SuppressWarnings("SameParameterValue")
    private X509Certificate createSelfSignedCert(KeyPair keyPair) {
        var name = new X500Name(Properties.DNAME);

        // Issuer and subject are the same name, and the certificate is signed with the pair's own
        // private key, so it is self-signed and needs no outside CA.
        return certificateFactory.certBuilder()
                                 .validityDuration(Duration.ofDays(Properties.VALIDITY_YEARS * 365))
                                 .issuer(name)
                                 .subject(name)
                                 .certPubKey(keyPair.getPublic())
                                 .signingPrivateKey(keyPair.getPrivate())
                                 .signatureAlg(Properties.SIG_ALG_NAME)
                                 .generateCertificate()
                                 .getCertificate();
    }

    /**
     * Write the certificate to the file system.
     */
    private void saveCertificate(KeyStore keystore) {
        try {
            Path certificatePath = agentPaths.getLibraryDirectory().resolve(SERVICE_CERTIFICATE_FILENAME);
            X509Certificate certificate = (X509Certificate) keystore.getCertificate(Properties.ALIAS);
            String pemCert = getPemEncodedCert(certificate);
            fileUtilityService.writeBytes(certificatePath.toString(), pemCert.getBytes(StandardCharsets.UTF_8));

            // Set permissions; non-root installs restrict reading to the owner.
            File file = certificatePath.toFile();
            // Root installs leave the file readable by everyone; all other installs limit reading
            // to the owner.
            boolean restrictReadToUser = !agentPaths.isRootInstall();
            // The results are only logged, not checked, so failing to set a permission does not
            // stop startup.
            boolean writable = file.setWritable(true, true);
            boolean readable;
            if (restrictReadToUser) {
                // Clear read access for everyone, then grant it back to the owner only.
                file.setReadable(false, false);
                readable = file.setReadable(true, true);
            } else {
                readable = file.setReadable(true, false);
            }

            log.info("Wrote certificate to {}; writable={}, readable={}",
                     certificatePath.toString(), writable, readable);

        } catch (IOException | KeyStoreException | CertificateEncodingException e) {
            throw new DebugRuntimeException("Could not store self signed cert to the file system", e);
        }
    }

    @SuppressWarnings("RegExpRedundantEscape")
    private String getPemEncodedCert(Certificate cert) throws CertificateEncodingException {
        // Inserts a newline after each full run of 64 Base64 characters. For example, 130
        // characters become lines of 64, 64 and 2, and these sit between the BEGIN and END
        // markers.
        return "-----BEGIN CERTIFICATE-----\n"
               + Base64.encode(cert.getEncoded()).replaceAll("(.{64})", "$1\n")
               + "\n-----END CERTIFICATE-----";
    }

}
