/*
 * Dagger factory that supplies the CryptoService binding by returning the TwcaCryptoService from
 * the injected provider, so code that asks for the interface gets the TWCA-backed implementation.
 */
package com.welnotix.twid.keystore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CryptoServiceModuleFactory implements Factory<CryptoService> {
    private final KeystoreModule module;
    private final Provider<TwcaCryptoService> keyManagerProvider;

    private CryptoServiceModuleFactory(KeystoreModule module, Provider<TwcaCryptoService> keyManagerProvider) {
        assert module != null;
        this.module = module;
        assert keyManagerProvider != null;
        this.keyManagerProvider = keyManagerProvider;
    }

    @Override
    public final CryptoService get() {
        // If the provider yields null, checkNotNull throws a NullPointerException with this
        // message instead of handing null to consumers.
        return Preconditions.checkNotNull(
                keyManagerProvider.get(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<CryptoService> create(KeystoreModule module, Provider<TwcaCryptoService> keyManagerProvider) {
        return new CryptoServiceModuleFactory(module, keyManagerProvider);
    }
}
