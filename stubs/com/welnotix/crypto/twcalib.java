// Stand-in for the vendor's native crypto library (com.welnotix.crypto.twcalib and its .so), which
// cannot be had here. It does the same work with the JDK and BouncyCastle: an RSA key set kept
// encrypted under a PIN (AES-GCM, key = SHA-256 of the PIN), a PKCS#10 CSR, import of the issued
// certificate into the key set, PKCS#1 signing from a hash, verification and PIN change.
// Methods return 0 on success and a non-zero code otherwise; results are read with the getters.
// Hash types: 0 SHA-1, 1 SHA-256, 2 SHA-384, 3 SHA-512.
package com.welnotix.crypto;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class twcalib {
    public static final int ERR_NOT_LOADED = 0x7001;
    public static final int ERR_PARAM = 0x7002;
    public static final int ERR_PIN = 0x7003;
    public static final int ERR_CERT = 0x7004;
    public static final int ERR_NO_KEY = 0x7005;
    public static final int ERR_VERIFY = 0x7006;
    public static final int ERR_CRYPTO = 0x7007;

    private static final String[] HASHES = {"SHA-1", "SHA-256", "SHA-384", "SHA-512"};

    private final SecureRandom random = new SecureRandom();
    private boolean loaded;
    private int hashType;
    private String csr;
    private String keySet;
    private String signature;
    private PrivateKey loadedKey;

    public int Load(Context context) {
        loaded = context != null;
        return loaded ? 0 : ERR_PARAM;
    }

    public int setHashType(int type) {
        if (!loaded) {
            return ERR_NOT_LOADED;
        }
        if (type < 0 || type >= HASHES.length) {
            return ERR_PARAM;
        }
        hashType = type;
        return 0;
    }

    public int getHashType() {
        return hashType;
    }

    public String getCSR() {
        return csr;
    }

    public String getKeySet() {
        return keySet;
    }

    public String getSignature() {
        return signature;
    }

    public int MakeCSR(int bits, String subjectDn, String pin) {
        if (!loaded) {
            return ERR_NOT_LOADED;
        }
        if (bits < 1024 || subjectDn == null || pin == null) {
            return ERR_PARAM;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, random);
            KeyPair pair = generator.generateKeyPair();
            String algorithm = HASHES[hashType].replace("-", "") + "withRSA";
            byte[] request = new JcaPKCS10CertificationRequestBuilder(new X500Name(subjectDn), pair.getPublic())
                    .build(new JcaContentSignerBuilder(algorithm).build(pair.getPrivate())).getEncoded();
            csr = Base64.getEncoder().encodeToString(request);
            keySet = seal(pin, pair.getPrivate().getEncoded(), null);
            return 0;
        } catch (Exception e) {
            return ERR_CRYPTO;
        }
    }

    public int ImportCert(String certBase64, String keySetBase64, String pin, int maxLength) {
        if (!loaded) {
            return ERR_NOT_LOADED;
        }
        byte[][] parts = open(pin, keySetBase64);
        if (parts == null) {
            return ERR_PIN;
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(certBase64);
            if (der.length > maxLength) {
                return ERR_PARAM;
            }
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(parts[0]));
            if (!((RSAPublicKey) cert.getPublicKey()).getModulus().equals(key.getModulus())) {
                return ERR_CERT;
            }
            keySet = seal(pin, parts[0], der);
            return 0;
        } catch (Exception e) {
            return ERR_CERT;
        }
    }

    public int LoadRSAKey(String keySetBase64, String pin) {
        if (!loaded) {
            return ERR_NOT_LOADED;
        }
        byte[][] parts = open(pin, keySetBase64);
        if (parts == null) {
            return ERR_PIN;
        }
        try {
            loadedKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(parts[0]));
            return 0;
        } catch (GeneralSecurityException e) {
            return ERR_CRYPTO;
        }
    }

    public void ResetKey() {
        loadedKey = null;
    }

    /**
     * Signs a digest given as is; its length tells the algorithm for the DigestInfo.
     */
    public int PKCS1SignFromHash(byte[] hash) {
        if (loadedKey == null) {
            return ERR_NO_KEY;
        }
        String algorithm = null;
        for (String name : HASHES) {
            if (hash != null && lengthOf(name) == hash.length) {
                algorithm = name;
            }
        }
        if (algorithm == null) {
            return ERR_PARAM;
        }
        try {
            AlgorithmIdentifier id = new AlgorithmIdentifier(
                    new DefaultDigestAlgorithmIdentifierFinder().find(algorithm).getAlgorithm(), DERNull.INSTANCE);
            Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign(loadedKey);
            signer.update(new DigestInfo(id, hash).getEncoded());
            signature = Base64.getEncoder().encodeToString(signer.sign());
            return 0;
        } catch (Exception e) {
            return ERR_CRYPTO;
        }
    }

    /**
     * Verifies a signature of data, hashed with the current hash type, against the certificate.
     */
    public int PKCS1Verify(byte[] data, String signatureBase64, String certBase64) {
        if (!loaded) {
            return ERR_NOT_LOADED;
        }
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certBase64)));
            Signature verifier = Signature.getInstance(HASHES[hashType].replace("-", "") + "withRSA");
            verifier.initVerify(cert.getPublicKey());
            verifier.update(data);
            return verifier.verify(Base64.getMimeDecoder().decode(signatureBase64)) ? 0 : ERR_VERIFY;
        } catch (Exception e) {
            return ERR_VERIFY;
        }
    }

    public int ChangePIN(String oldPin, String newPin, String keySetBase64) {
        if (!loaded) {
            return ERR_NOT_LOADED;
        }
        if (newPin == null) {
            return ERR_PARAM;
        }
        byte[][] parts = open(oldPin, keySetBase64);
        if (parts == null) {
            return ERR_PIN;
        }
        try {
            keySet = seal(newPin, parts[0], parts[1]);
            return 0;
        } catch (GeneralSecurityException | IOException e) {
            return ERR_CRYPTO;
        }
    }

    private static int lengthOf(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).getDigestLength();
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    private static SecretKeySpec pinKey(String pin) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private String seal(String pin, byte[] privateKey, byte[] cert) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        out.writeInt(privateKey.length);
        out.write(privateKey);
        out.writeInt(cert == null ? 0 : cert.length);
        if (cert != null) {
            out.write(cert);
        }
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.toByteArray());
        byte[] blob = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(blob);
    }

    /**
     * The private key and certificate (null when none is imported yet), or null for a wrong PIN
     * or a damaged key set.
     */
    private static byte[][] open(String pin, String keySetBase64) {
        if (pin == null || keySetBase64 == null || keySetBase64.isEmpty()) {
            return null;
        }
        try {
            byte[] blob = Base64.getMimeDecoder().decode(keySetBase64);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, pinKey(pin), new GCMParameterSpec(128, blob, 0, 12));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    cipher.doFinal(blob, 12, blob.length - 12)));
            byte[] key = new byte[in.readInt()];
            in.readFully(key);
            int certLength = in.readInt();
            byte[] cert = null;
            if (certLength > 0) {
                cert = new byte[certLength];
                in.readFully(cert);
            }
            return new byte[][]{key, cert};
        } catch (Exception e) {
            return null;
        }
    }
}
