/*
 * Dagger factory that builds a DeviceIdentity from a Context and an AttrCipher, each fetched from
 * its provider when get() is called.
 */
package com.welnotix.twid.keystore;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceIdentityFactory implements Factory<DeviceIdentity> {
    private final Provider<Context> contextProvider;

    private final Provider<AttrCipher> namingProvider;

    private DeviceIdentityFactory(Provider<Context> contextProvider,
                                  Provider<AttrCipher> namingProvider) {
        // These asserts run only when Java assertions are enabled. Otherwise a null provider is
        // accepted here and fails later, in get().
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert namingProvider != null;
        this.namingProvider = namingProvider;
    }

    @Override
    public final DeviceIdentity get() {
        // Each call constructs a new instance; this factory does not cache it.
        return new DeviceIdentity(contextProvider.get(), namingProvider.get());
    }

    public static Factory<DeviceIdentity> create(Provider<Context> contextProvider,
                                                 Provider<AttrCipher> namingProvider) {
        return new DeviceIdentityFactory(contextProvider, namingProvider);
    }
}
