/*
 * Dagger module that binds CertRepository to CertRepositoryImpl and KeyNameResolver to
 * SignerAdapter as singletons, and holds the logger that DummyCertStatus writes to.
 */
package com.welnotix.twid.client;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Module
public class TwidClientModule {

    static final Logger log = LoggerFactory.getLogger(TwidClientModule.class);

    @Provides @Singleton
    public static CertRepository provideVerifier(CertRepositoryImpl verifier) {
        return verifier;
    }
    @Provides @Singleton
    public static KeyNameResolver provideSigner(SignerAdapter signer) {
        return signer;
    }

}
