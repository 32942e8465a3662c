package com.welnotix.twid.keystore;

/**
 * Values and ciphers of the vendor's naming module: C1 encrypts, C2 decrypts, m4 is the database
 * key.
 */
public interface AttrCipher {
    String getM2();

    String getM3();

    String getM4();

    byte[] getM6();

    byte[] doC1(byte[] plain);

    byte[] doC2(byte[] data);
}
