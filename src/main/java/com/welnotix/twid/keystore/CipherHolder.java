package com.welnotix.twid.keystore;

/**
 * The component's AttrCipher, for code that is not injected.
 */
public final class CipherHolder {
    public static volatile AttrCipher cipher;

    private CipherHolder() {
    }
}
