/*
 * Supplies the ClientStore by passing the SystemInfo from its provider to
 * TwidModule.provideClientStore. The component wraps this factory in DoubleCheck, so get runs once
 * per component.
 */
package com.welnotix.twid.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ProvideClientStoreFactory implements Factory {

    private static final boolean assertionsOff = true;
    private final TwidModule module;
    private final Provider<SystemInfo> provider;

    private ProvideClientStoreFactory(TwidModule module, Provider<SystemInfo> provider) {
        if (!assertionsOff && module == null) {
            throw new AssertionError();
        } else {
            this.module = module;
            if (!assertionsOff && provider == null) {
                throw new AssertionError();
            } else {
                this.provider = provider;
                return;
            }
        }
    }

    public static Factory<ClientStore> create(TwidModule module, Provider<SystemInfo> provider) {
        return new ProvideClientStoreFactory(module, provider);
    }

    @Override
    public final ClientStore get() {
        // If provideClientStore returns null, checkNotNull throws a NullPointerException with this
        // message, so no null ClientStore reaches the objects that depend on it.
        return Preconditions.checkNotNull(module.provideClientStore(provider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
