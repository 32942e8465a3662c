/*
 * Supplies CertDatabase instances for dependency injection by passing a helper, a key provider and
 * a cipher from three injected providers to StorageModule.provideCertDatabase. Callers get the
 * factory through create and then call get once for each instance they need.
 */
package com.welnotix.twid.db;

import com.welnotix.twid.keystore.AttrCipher;
import com.welnotix.twid.keystore.KeyProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CertDatabaseFactory implements Factory<CertDatabase> {
  /**
   * Set to true in the static block, so the null checks in the constructor never throw.
   */
  private static final boolean assertionsDisabled;

  private final StorageModule module;

  private final Provider<CertDatabaseHelper> certDatabaseHelperProvider;

  private final Provider<KeyProvider> keyStoreProvider;

  private final Provider<AttrCipher> nativeCryptoProvider;

  static {
    assertionsDisabled = true;
  }

  private CertDatabaseFactory(
      StorageModule module,
      Provider<CertDatabaseHelper> certDatabaseHelperProvider,
      Provider<KeyProvider> keyStoreProvider,
      Provider<AttrCipher> nativeCryptoProvider) {
    if (!assertionsDisabled && module == null) throw new AssertionError();
    this.module = module;
    if (!assertionsDisabled && certDatabaseHelperProvider == null) throw new AssertionError();
    this.certDatabaseHelperProvider = certDatabaseHelperProvider;
    if (!assertionsDisabled && keyStoreProvider == null) throw new AssertionError();
    this.keyStoreProvider = keyStoreProvider;
    if (!assertionsDisabled && nativeCryptoProvider == null) throw new AssertionError();
    this.nativeCryptoProvider = nativeCryptoProvider;
  }

  @Override
  public CertDatabase get() {
    // Each call asks every provider for its value again and passes the values in helper, key
    // provider, cipher order. A null result from the module method becomes a NullPointerException
    // carrying the message below.
    return Preconditions.checkNotNull(
        StorageModule.provideCertDatabase(
            certDatabaseHelperProvider.get(),
            keyStoreProvider.get(),
            nativeCryptoProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * This is the only way to build the factory, because the constructor is private.
   */
  public static Factory<CertDatabase> create(
      StorageModule module,
      Provider<CertDatabaseHelper> certDatabaseHelperProvider,
      Provider<KeyProvider> keyStoreProvider,
      Provider<AttrCipher> nativeCryptoProvider) {
    return new CertDatabaseFactory(
        module, certDatabaseHelperProvider, keyStoreProvider, nativeCryptoProvider);
  }
}
