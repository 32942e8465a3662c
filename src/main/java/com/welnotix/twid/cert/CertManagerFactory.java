/*
 * Dagger Factory that builds a CertManager from three injected providers: the client store, the
 * cert database and the key provider. Each get() call takes the current value of every provider
 * and constructs a new CertManager, so any sharing of instances depends on the providers.
 */
package com.welnotix.twid.cert;

import com.welnotix.twid.component.ClientStore;
import com.welnotix.twid.db.CertDatabase;
import com.welnotix.twid.keystore.KeyProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CertManagerFactory implements Factory<CertManager> {
    private final Provider<ClientStore> dbProvider;
    private final Provider<CertDatabase> certDaoProvider;
    private final Provider<KeyProvider> keyProvider;

    /**
     * The asserts reject null providers only when Java assertions are enabled; otherwise a null
     * provider fails later, inside get().
     */
    private CertManagerFactory(Provider<ClientStore> dbProvider, Provider<CertDatabase> certDaoProvider, Provider<KeyProvider> keyProvider) {
        assert dbProvider != null;
        this.dbProvider = dbProvider;
        assert certDaoProvider != null;
        this.certDaoProvider = certDaoProvider;
        assert keyProvider != null;
        this.keyProvider = keyProvider;
    }

    @Override
    public final CertManager get() {
        return new CertManager(dbProvider.get(), certDaoProvider.get(), keyProvider.get());
    }

    public static Factory<CertManager> create(Provider<ClientStore> dbProvider, Provider<CertDatabase> certDaoProvider, Provider<KeyProvider> keyProvider) {
        return new CertManagerFactory(dbProvider, certDaoProvider, keyProvider);
    }
}
