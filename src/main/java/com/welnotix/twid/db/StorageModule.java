/*
 * Dagger module whose static providers build the database helper and the certificate database,
 * each scoped as a singleton. The database takes the helper, so the helper is built first.
 */
package com.welnotix.twid.db;

import android.content.Context;

import com.welnotix.twid.keystore.AttrCipher;
import com.welnotix.twid.keystore.KeyProvider;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class StorageModule {

    @Provides @Singleton
    public static CertDatabaseHelper provideCertDatabaseHelper(Context context, AttrCipher attrCipher, KeyProvider keyProvider) {
        return new CertDatabaseHelper(context, attrCipher, keyProvider);
    }

    /**
     * The parameter order is helper, key provider, cipher, the same order CertDatabaseFactory.get
     * passes.
     */
    @Provides @Singleton
    public static CertDatabase provideCertDatabase(CertDatabaseHelper helper, KeyProvider keyProvider, AttrCipher attrCipher) {
        return new CertDatabase(helper, keyProvider, attrCipher);
    }
}
