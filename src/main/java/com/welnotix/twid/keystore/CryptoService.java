package com.welnotix.twid.keystore;

import com.welnotix.common.crypto.CryptoException;

/**
 * Key set operations of the vendor's crypto library. A key set is the Base64 key material that a
 * PIN (keyInfo) protects.
 */
public interface CryptoService {
    CsrResult generateCsr(int bitLength, String cn, String orgInfo) throws CryptoException;

    String importCertificate(String certBase64, String keyInfo, String keySetBase64) throws CryptoException;

    /**
     * The Base64 PKCS#1 signature of a digest.
     */
    String signHash(String x509, String keyInfo, byte[] hashBytes) throws CryptoException;

    boolean loadRsaKey(String x509, String keyInfo);

    boolean verifySignature(String cert, byte[] hash, String signature, HashOptions options) throws CryptoException;

    String changePin(String oldPin, String newPin, String keySet) throws CryptoException;
}
