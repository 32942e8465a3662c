package com.welnotix.twid.keystore;

/**
 * A Base64 PKCS#10 request and the key set holding its private key.
 */
public final class CsrResult {
    public String csr;
    public String keySet;
}
