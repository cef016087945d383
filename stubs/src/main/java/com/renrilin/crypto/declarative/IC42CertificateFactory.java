// Stand-in for the vendor's crypto library, written from its callers: builds X.509 certificates.
package com.renrilin.crypto.declarative;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;

public interface IC42CertificateFactory {

    CertBuilder certBuilder();

    interface CertBuilder {

        CertBuilder validityDuration(Duration validity);

        CertBuilder issuer(X500Name issuer);

        CertBuilder subject(X500Name subject);

        /**
         * Without a public key, the builder makes a 2048-bit RSA pair and signs with its private key.
         */
        CertBuilder certPubKey(PublicKey publicKey);

        CertBuilder signingPrivateKey(PrivateKey privateKey);

        /**
         * RSA_SHA256 unless set.
         */
        CertBuilder signatureAlg(CertSignatureAlg signatureAlg);

        PrivateKeyAndCert generateCertificate();
    }

    interface PrivateKeyAndCert {

        X509Certificate getCertificate();

        /**
         * The private key of the certificate's public key.
         */
        PrivateKey getPrivateKey();
    }
}
