package com.welnotix.common.init;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers the BouncyCastle provider that the certificate and CMS work uses.
 */
public final class CoreInitializer {
    private CoreInitializer() {
    }

    public static synchronized void init() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
