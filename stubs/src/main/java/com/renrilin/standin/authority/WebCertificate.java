// Authority server stand-in: the self-signed certificate of its website host's HTTPS listener.
package com.renrilin.standin.authority;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Made once with the JDK's keytool, for the loopback address (its subject alternative name), and kept beside the
 * state file: the key store web.p12 and the certificate alone, web.crt (PEM). Its SHA-256 fingerprint is what a
 * device's SSL_WHITELIST names to trust it; its public key is also the stand-in's transport key.
 */
final class WebCertificate {

    private static final String ALIAS = "web";
    /** The key store's password: the store only ever serves this loopback stand-in. */
    private static final String PASSWORD = "stand-in";

    private final KeyStore store;
    private final X509Certificate certificate;

    WebCertificate(Path stateFile) throws IOException {
        final Path dir = stateFile.toAbsolutePath().getParent();
        final Path storeFile = dir.resolve("web.p12");
        if (!Files.exists(storeFile)) {
            Files.createDirectories(dir);
            final String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            keytool(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + AuthorityStandIn.HOST, "-ext", "san=ip:" + AuthorityStandIn.HOST,
                    "-storetype", "PKCS12", "-keystore", storeFile.toString(), "-storepass", PASSWORD);
            keytool(keytool, "-exportcert", "-rfc", "-alias", ALIAS, "-keystore", storeFile.toString(), "-storepass", PASSWORD,
                    "-file", dir.resolve("web.crt").toString());
        }
        try (InputStream in = Files.newInputStream(storeFile)) {
            store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD.toCharArray());
            certificate = (X509Certificate) store.getCertificate(ALIAS);
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to read " + storeFile, e);
        }
    }

    private static void keytool(String... command) throws IOException {
        final Process process = new ProcessBuilder(List.of(command)).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes());
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }

    /** A TLS context that presents the certificate. */
    SSLContext sslContext() throws IOException {
        try {
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD.toCharArray());
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The certificate's SHA-256 fingerprint, hex bytes joined by colons. */
    String fingerprint() {
        try {
            return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificate's public key, X.509-encoded in base64: the stand-in's transport key. */
    String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded());
    }
}
