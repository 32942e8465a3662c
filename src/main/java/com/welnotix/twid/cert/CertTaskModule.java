package com.welnotix.twid.cert;

import dagger.Module;

/**
 * Binds AppCatalog to CertTaskRunner (see CertTaskModuleFactory).
 */
@Module
public class CertTaskModule {
}
