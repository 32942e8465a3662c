/*
 * Dagger Factory for CertTaskRunner that hands the values of the key-provider, cert-database and
 * CertManager providers to the runner's constructor on each get(). The CertManager provider is
 * named pinCheckerProvider, after the runner field used for pin and test-signature checks.
 */
package com.welnotix.twid.cert;

import com.welnotix.twid.db.CertDatabase;
import com.welnotix.twid.keystore.KeyProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CertTaskFactory implements Factory<CertTaskRunner> {
    private final Provider<KeyProvider> keyProvider;
    private final Provider<CertDatabase> certDaoProvider;
    private final Provider<CertManager> pinCheckerProvider;

    private CertTaskFactory(Provider<KeyProvider> keyProvider, Provider<CertDatabase> certDaoProvider, Provider<CertManager> pinCheckerProvider) {
        assert keyProvider != null;
        this.keyProvider = keyProvider;
        assert certDaoProvider != null;
        this.certDaoProvider = certDaoProvider;
        assert pinCheckerProvider != null;
        this.pinCheckerProvider = pinCheckerProvider;
    }

    @Override
    public final CertTaskRunner get() {
        // The argument order is key provider, cert database, CertManager, and it must stay in step
        // with CertTaskRunner's constructor.
        return new CertTaskRunner(keyProvider.get(), certDaoProvider.get(), pinCheckerProvider.get());
    }

    public static Factory<CertTaskRunner> create(Provider<KeyProvider> keyProvider, Provider<CertDatabase> certDaoProvider, Provider<CertManager> pinCheckerProvider) {
        return new CertTaskFactory(keyProvider, certDaoProvider, pinCheckerProvider);
    }
}
