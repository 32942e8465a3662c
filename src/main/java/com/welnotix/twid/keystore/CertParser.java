/*
 * Key set calls go straight to the CryptoService given to setKeyManager, which must run first or
 * each call throws NullPointerException. The signing methods hash content with the digest
 * HashOptions names and sign that hash through signHash; signPkcs7 places that signing inside a
 * BouncyCastle CMS signer. The parsing methods read DER certificates and CSRs through the platform
 * CertificateFactory or BouncyCastle, and turn parse failures into CryptoException.
 */
package com.welnotix.twid.keystore;

import com.welnotix.common.codec.CodecUtil;
import com.welnotix.common.crypto.AesUtil;
import com.welnotix.common.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Static facade over the component's CryptoService, plus the certificate and CSR parsing and the
 * PKCS#1 and PKCS#7 signing built on its hash signing. A key hash is the hex SHA-256 of a public
 * key's SubjectPublicKeyInfo, the same for a CSR and the certificate issued for it.
 */
public final class CertParser {
    /**
     * Null until the first setKeyManager call and replaced by each later call.
     */
    private static CryptoService keyManager;

    private CertParser() {
    }

    public static void setKeyManager(CryptoService manager) {
        keyManager = manager;
    }

    public static CsrResult generateCsr(int keySize, String cn, String pin) throws CryptoException {
        return keyManager.generateCsr(keySize, cn, pin);
    }

    /**
     * Reorders the arguments into the interface's order: certificate, PIN, key set.
     */
    public static String importCertificate(String keySet, String certB64, String pin) throws CryptoException {
        return keyManager.importCertificate(certB64, pin, keySet);
    }

    public static boolean loadRsaKey(String keySet, String pin) throws CryptoException {
        return keyManager.loadRsaKey(keySet, pin);
    }

    /**
     * Passes the two PINs first and the key set last, as CryptoService.changePin expects.
     */
    public static String changePin(String keySet, String oldPin, String newPin) throws CryptoException {
        return keyManager.changePin(oldPin, newPin, keySet);
    }

    public static String signHash(String keySet, String pin, byte[] hash) throws CryptoException {
        return keyManager.signHash(keySet, pin, hash);
    }

    public static List<String> signHashBatch(String keySet, String pin, List<byte[]> hashes) throws CryptoException {
        // Signs in list order. The first failure propagates and returns no partial list, and an
        // empty list gives an empty list.
        List<String> signatures = new ArrayList<>();
        for (byte[] hash : hashes) {
            signatures.add(signHash(keySet, pin, hash));
        }
        return signatures;
    }

    public static byte[] signPkcs1(String keySet, String pin, byte[] content, HashOptions options) throws CryptoException {
        // Hashes the content with the options' digest, signs the hash and decodes the Base64
        // result to raw signature bytes. A hashType other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException from digestName.
        return CodecUtil.decodeBase64(signHash(keySet, pin, digest(options.digestName(), content)));
    }

    public static List<byte[]> signPkcs1Batch(String keySet, String pin, List<byte[]> contents, HashOptions options) throws CryptoException {
        List<byte[]> signatures = new ArrayList<>();
        for (byte[] content : contents) {
            signatures.add(signPkcs1(keySet, pin, content, options));
        }
        return signatures;
    }

    public static boolean verifySignature(String certB64, byte[] content, String signatureB64, HashOptions options) throws CryptoException {
        return keyManager.verifySignature(certB64, content, signatureB64, options);
    }

    /**
     * CMS SignedData over content with the signer's certificate; options.extra leaves the content
     * out (detached).
     */
    public static byte[] signPkcs7(final String keySet, final String pin, byte[] certDer, byte[] content,
                                   final HashOptions options) throws CryptoException {
        try {
            final String digestName = options.digestName();
            final AlgorithmIdentifier algorithm = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(digestName.replace("-", "") + "withRSA");
            // Buffers the bytes the CMS generator writes for signing, then hashes and signs them
            // through the key set in getSignature, so no local private key is needed.
            ContentSigner signer = new ContentSigner() {
                private final ByteArrayOutputStream signed = new ByteArrayOutputStream();

                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return algorithm;
                }

                @Override
                public OutputStream getOutputStream() {
                    return signed;
                }

                @Override
                public byte[] getSignature() {
                    try {
                        // getSignature allows no checked exception, so a CryptoException is
                        // wrapped here; the outer catch wraps it again as a CryptoException.
                        return CodecUtil.decodeBase64(signHash(keySet, pin, digest(digestName, signed.toByteArray())));
                    } catch (CryptoException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            X509CertificateHolder cert = new X509CertificateHolder(certDer);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The signer info names this certificate as the signer; the content digest comes from
            // the calculator provider built here.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
            generator.addCertificate(cert);
            // The content is encapsulated unless options.extra is set, e.g. extra true gives
            // detached SignedData with only the signature and the certificate.
            return generator.generate(new CMSProcessableByteArray(content), !options.extra).getEncoded();
        } catch (Exception e) {
            throw new CryptoException("sign pkcs7 error", e);
        }
    }

    public static List<byte[]> signPkcs7Batch(String keySet, String pin, byte[] certDer, List<byte[]> contents,
                                              HashOptions options) throws CryptoException {
        List<byte[]> signatures = new ArrayList<>();
        for (byte[] content : contents) {
            signatures.add(signPkcs7(keySet, pin, certDer, content, options));
        }
        return signatures;
    }

    /**
     * The key hash of a PKCS#10 request's public key.
     */
    public static String extractCert(byte[] csr) throws CryptoException {
        try {
            // Hashes the request's DER SubjectPublicKeyInfo; a malformed request becomes
            // CryptoException.
            return keyHash(new PKCS10CertificationRequest(csr).getSubjectPublicKeyInfo().getEncoded());
        } catch (Exception e) {
            throw new CryptoException("invalid csr", e);
        }
    }

    /**
     * The key hash of a certificate's public key.
     */
    public static String extractPublicKey(byte[] certDer) throws CryptoException {
        // PublicKey.getEncoded gives the X.509 SubjectPublicKeyInfo DER, the same bytes
        // extractCert hashes.
        return keyHash(toCertificate(certDer).getPublicKey().getEncoded());
    }

    public static CertInfo parseCert(String certB64) throws CryptoException {
        X509Certificate cert = toCertificate(CodecUtil.decodeBase64(certB64));
        CertInfo info = new CertInfo();
        // (see CertParser comments below)
        info.serialNumber = cert.getSerialNumber().toString(16);
        // getName returns the RFC 2253 string form of the distinguished name.
        info.issuer = cert.getIssuerX500Principal().getName();
        info.subject = cert.getSubjectX500Principal().getName();
        RDN[] cn = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        // The first value of the first CN, or an empty string when the subject has no CN.
        info.commonName = cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : "";
        info.notBefore = cert.getNotBefore();
        info.notAfter = cert.getNotAfter();
        info.keyAlgorithm = cert.getPublicKey().getAlgorithm();
        return info;
    }

    /**
     * The name stored with a certificate for its authority: the issuer, followed by the subject
     * when the two differ.
     */
    public static String resolveAuthority(String issuer, String subject) {
        // E.g. issuer CN=CA with subject CN=User gives CN=CA;CN=User, while a self-issued
        // certificate gives the issuer alone. A null issuer throws NullPointerException.
        return issuer.equals(subject) ? issuer : issuer + ";" + subject;
    }

    /**
     * The KeyUsage bits as BouncyCastle numbers them (digitalSignature 128 ... decipherOnly
     * 32768), or null when the certificate has no KeyUsage extension.
     */
    public static Long extractKeyUsage(byte[] certDer) throws CryptoException {
        try {
            KeyUsage usage = KeyUsage.fromExtensions(new X509CertificateHolder(certDer).getExtensions());
            if (usage == null) {
                // Null here is distinct from 0, which an extension with no bits set gives.
                return null;
            }
            byte[] bits = usage.getBytes();
            // The first byte supplies the low eight bits and the second byte the next eight, e.g.
            // digitalSignature with keyEncipherment is 0x80 | 0x20 = 160.
            long value = bits.length > 0 ? bits[0] & 0xFF : 0;
            if (bits.length > 1) {
                value |= (bits[1] & 0xFFL) << 8;
            }
            return value;
        } catch (Exception e) {
            throw new CryptoException("invalid certificate", e);
        }
    }

    public static String getCertClass(byte[] certDer) throws CryptoException {
        // The public key's algorithm name, e.g. RSA or EC.
        return toCertificate(certDer).getPublicKey().getAlgorithm();
    }

    private static X509Certificate toCertificate(byte[] der) throws CryptoException {
        try {
            // Any failure, including a ClassCastException for a non-X.509 result, becomes
            // CryptoException.
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CryptoException("invalid certificate", e);
        }
    }

    private static String keyHash(byte[] publicKeyInfo) throws CryptoException {
        return CodecUtil.encodeHex(AesUtil.digest(publicKeyInfo));
    }

    private static byte[] digest(String algorithm, byte[] content) throws CryptoException {
        try {
            // Gets a fresh MessageDigest on each call. An unknown name throws
            // NoSuchAlgorithmException, which is a GeneralSecurityException and becomes
            // CryptoException.
            return MessageDigest.getInstance(algorithm).digest(content);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("digest error", e);
        }
    }
}
