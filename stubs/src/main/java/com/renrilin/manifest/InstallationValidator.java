// Stand-in for the vendor's installation manifest library, written from its callers.
package com.renrilin.manifest;

import com.renrilin.crypto.jce.ICode42CryptoFallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks an installation against its signed manifest jar: the manifest jar must be signed (every
 * entry verified by its signature), and each jar it lists (a manifest section named for the jar,
 * with a SHA-256-Digest) must be in the search path with that digest. Certificate revocation can't
 * be checked here, so asking for it fails the check.
 */
public class InstallationValidator {

    private static final String DIGEST = "SHA-256-Digest";

    private final ICode42CryptoFallback cryptoFallback;
    private final File searchPath;
    private final String manifestJarFile;
    private final ValidationMode mode;
    private final String[] excludes;
    private final boolean validateCertRevocation;

    public InstallationValidator(ICode42CryptoFallback cryptoFallback, String searchPath, String manifestJarFile, ValidationMode mode,
            String[] excludes, boolean validateCertRevocation) {
        this.cryptoFallback = cryptoFallback;
        this.searchPath = new File(searchPath);
        this.manifestJarFile = manifestJarFile;
        this.mode = mode;
        this.excludes = excludes.clone();
        this.validateCertRevocation = validateCertRevocation;
    }

    public ValidationResult<Void> execute() {
        if (validateCertRevocation) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.MANIFEST, "Certificate revocation can't be checked");
        }
        final File manifestJar = new File(searchPath, manifestJarFile);
        try (JarFile jar = new JarFile(manifestJar, true)) {
            final ValidationResult<Void> signed = verifySigned(jar);
            if (signed.isFailure()) {
                return signed;
            }
            for (Map.Entry<String, Attributes> entry : jar.getManifest().getEntries().entrySet()) {
                final String name = entry.getKey();
                final String expected = entry.getValue().getValue(DIGEST);
                if (expected == null || !name.endsWith(".jar") || isExcluded(name)) {
                    continue;
                }
                final File listed = new File(searchPath, name);
                if (!listed.isFile()) {
                    return ValidationResult.failure(ValidationResult.Failure.Stage.JARS, "Missing " + name);
                }
                if (!expected.equals(digest(listed))) {
                    return ValidationResult.failure(ValidationResult.Failure.Stage.JARS, "Changed " + name);
                }
            }
            return ValidationResult.success();
        } catch (IOException | NoSuchAlgorithmException | SecurityException e) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.MANIFEST,
                    "Unable to check " + manifestJar + " (" + mode + ")", e);
        }
    }

    private static ValidationResult<Void> verifySigned(JarFile jar) throws IOException {
        final byte[] buffer = new byte[8192];
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
            final JarEntry entry = entries.nextElement();
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                while (in.read(buffer) >= 0) {
                    // reading verifies the entry against its signature
                }
            }
            if (entry.getCodeSigners() == null) {
                return ValidationResult.failure(ValidationResult.Failure.Stage.MANIFEST, "Unsigned entry " + entry.getName());
            }
        }
        return ValidationResult.success();
    }

    private boolean isExcluded(String name) {
        for (String exclude : excludes) {
            if (name.equals(exclude)) {
                return true;
            }
        }
        return false;
    }

    private static String digest(File file) throws IOException, NoSuchAlgorithmException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    @Override
    public String toString() {
        return "InstallationValidator[" + searchPath + "/" + manifestJarFile + ", " + mode + ", crypto=" + cryptoFallback + "]";
    }
}
