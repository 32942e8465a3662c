/*
 * Dagger Factory that supplies the AppCatalog binding by returning the CertTaskRunner from its
 * provider, typed as the AppCatalog interface it implements.
 */
package com.welnotix.twid.cert;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CertTaskModuleFactory implements Factory<AppCatalog> {
    private final CertTaskModule module;
    private final Provider<CertTaskRunner> taskProvider;

    private CertTaskModuleFactory(CertTaskModule module, Provider<CertTaskRunner> taskProvider) {
        assert module != null;
        this.module = module;
        assert taskProvider != null;
        this.taskProvider = taskProvider;
    }

    @Override
    public final AppCatalog get() {
        // If the provider yields null, a NullPointerException with this message is thrown instead
        // of returning null.
        return Preconditions.checkNotNull(taskProvider.get(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AppCatalog> create(CertTaskModule module, Provider<CertTaskRunner> taskProvider) {
        return new CertTaskModuleFactory(module, taskProvider);
    }
}
