/*
 * Dagger factory that satisfies the AttrCipher binding with the NativeNamingService from the
 * injected provider. AttrCipher is the type DeviceIdentity takes as its naming service.
 */
package com.welnotix.twid.keystore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NamingModuleFactory implements Factory<AttrCipher> {
    private final KeystoreModule module;
    private final Provider<NativeNamingService> namingProvider;

    private NamingModuleFactory(KeystoreModule module, Provider<NativeNamingService> namingProvider) {
        // These asserts are checked only when Java assertions are enabled.
        assert module != null;
        this.module = module;
        assert namingProvider != null;
        this.namingProvider = namingProvider;
    }

    @Override
    public final AttrCipher get() {
        // A null NativeNamingService from the provider becomes a NullPointerException with this
        // message.
        return Preconditions.checkNotNull(
                namingProvider.get(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AttrCipher> create(KeystoreModule module, Provider<NativeNamingService> namingProvider) {
        return new NamingModuleFactory(module, namingProvider);
    }
}
