package com.welnotix.twid.keystore;

/**
 * Keys for protecting key sets and remembered passwords. The secret keys serve soft keys; the
 * device keys serve keys bound to this device.
 */
public interface KeyProvider {
    /**
     * The key PIN for a password, or the default PIN when src is null.
     */
    String hashSecret(String src);

    String getSecretHash();

    byte[] getSecretKey();

    /**
     * Same as hashSecret, for device-bound keys.
     */
    String hashDevice(String src);

    String getDeviceHash();

    byte[] getDeviceKey();
}
