// Stand-in for the vendor's crypto library, written from its callers: X.509 v3 certificates encoded in DER by hand and signed with the JDK's Signature.
package com.renrilin.crypto.declarative;

import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.SecureRandomUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class JdkCertificateFactory implements IC42CertificateFactory {

    private static final int SEQUENCE = 0x30;
    private static final int INTEGER = 0x02;
    private static final int BIT_STRING = 0x03;
    private static final int NULL = 0x05;
    private static final int OID = 0x06;
    private static final int UTC_TIME = 0x17;
    private static final int GENERALIZED_TIME = 0x18;
    private static final int EXPLICIT_0 = 0xa0;

    @Override
    public CertBuilder certBuilder() {
        return new Builder();
    }

    private static final class Builder implements CertBuilder {
        private Duration validity = Duration.ofDays(365);
        private X500Name issuer;
        private X500Name subject;
        private PublicKey publicKey;
        private PrivateKey signingKey;
        private CertSignatureAlg signatureAlg = CertSignatureAlg.RSA_SHA256;

        @Override
        public CertBuilder validityDuration(Duration validity) {
            this.validity = validity;
            return this;
        }

        @Override
        public CertBuilder issuer(X500Name issuer) {
            this.issuer = issuer;
            return this;
        }

        @Override
        public CertBuilder subject(X500Name subject) {
            this.subject = subject;
            return this;
        }

        @Override
        public CertBuilder certPubKey(PublicKey publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        @Override
        public CertBuilder signingPrivateKey(PrivateKey privateKey) {
            this.signingKey = privateKey;
            return this;
        }

        @Override
        public CertBuilder signatureAlg(CertSignatureAlg signatureAlg) {
            this.signatureAlg = signatureAlg;
            return this;
        }

        @Override
        public PrivateKeyAndCert generateCertificate() {
            PublicKey certKey = publicKey;
            PrivateKey signer = signingKey;
            if (certKey == null) {
                KeyPair keyPair = RSAKeyUtility.generateKeyPair(2048);
                certKey = keyPair.getPublic();
                signer = keyPair.getPrivate();
            }
            Instant notBefore = Instant.now().minus(Duration.ofMinutes(5));
            byte[] algorithm = der(SEQUENCE, der(OID, signatureAlg.getOid()), der(NULL));
            byte[] tbs = der(SEQUENCE,
                    der(EXPLICIT_0, der(INTEGER, new byte[] {2})),
                    der(INTEGER, new BigInteger(63, SecureRandomUtil.getNewInstance()).add(BigInteger.ONE).toByteArray()),
                    algorithm,
                    issuer.getEncoded(),
                    der(SEQUENCE, time(notBefore), time(notBefore.plus(validity))),
                    subject.getEncoded(),
                    certKey.getEncoded());
            try {
                Signature signature = Signature.getInstance(signatureAlg.getJcaName());
                signature.initSign(signer);
                signature.update(tbs);
                byte[] signatureBits = signature.sign();
                byte[] bitString = new byte[signatureBits.length + 1];
                System.arraycopy(signatureBits, 0, bitString, 1, signatureBits.length);
                byte[] encoded = der(SEQUENCE, tbs, algorithm, der(BIT_STRING, bitString));
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(encoded));
                PrivateKey privateKey = signer;
                return new PrivateKeyAndCert() {
                    @Override
                    public X509Certificate getCertificate() {
                        return certificate;
                    }

                    @Override
                    public PrivateKey getPrivateKey() {
                        return privateKey;
                    }
                };
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unable to create certificate for " + subject, e);
            }
        }
    }

    /**
     * UTCTime before 2050, GeneralizedTime from then on, as RFC 5280 asks.
     */
    private static byte[] time(Instant instant) {
        boolean utc = instant.atZone(ZoneOffset.UTC).getYear() < 2050;
        String text = DateTimeFormatter.ofPattern(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'")
                .withZone(ZoneOffset.UTC).format(instant);
        return der(utc ? UTC_TIME : GENERALIZED_TIME, text.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] der(int tag, byte[]... contents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] content : contents) {
            body.writeBytes(content);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
            int start = lengthBytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (lengthBytes.length - start));
            out.write(lengthBytes, start, lengthBytes.length - start);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
