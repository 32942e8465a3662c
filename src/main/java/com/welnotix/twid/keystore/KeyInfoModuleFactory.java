/*
 * Dagger factory that satisfies the KeyProvider binding with the DeviceIdentity from the injected
 * provider, so KeyProvider consumers get the device-based keys.
 */
package com.welnotix.twid.keystore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class KeyInfoModuleFactory implements Factory<KeyProvider> {
    private final KeystoreModule module;
    private final Provider<DeviceIdentity> deviceProvider;

    private KeyInfoModuleFactory(KeystoreModule module, Provider<DeviceIdentity> deviceProvider) {
        assert module != null;
        this.module = module;
        assert deviceProvider != null;
        this.deviceProvider = deviceProvider;
    }

    @Override
    public final KeyProvider get() {
        // A null DeviceIdentity from the provider becomes a NullPointerException carrying this
        // message.
        return Preconditions.checkNotNull(
                deviceProvider.get(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static entry point, because the constructor is private.
     */
    public static Factory<KeyProvider> create(KeystoreModule module, Provider<DeviceIdentity> deviceProvider) {
        return new KeyInfoModuleFactory(module, deviceProvider);
    }
}
