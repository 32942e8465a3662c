/*
 * Supplies CertDatabaseHelper instances for dependency injection by passing a context, a cipher
 * and a key provider from injected providers to StorageModule.provideCertDatabaseHelper. Here the
 * cipher comes before the key provider, the reverse of the order CertDatabaseFactory uses, so the
 * two argument lists cannot be swapped.
 */
package com.welnotix.twid.db;

import android.content.Context;

import com.welnotix.twid.keystore.AttrCipher;
import com.welnotix.twid.keystore.KeyProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CertDatabaseHelperFactory implements Factory<CertDatabaseHelper> {
  /**
   * Set to true in the static block, so the null checks in the constructor never throw.
   */
  private static final boolean assertionsDisabled;

  private final StorageModule module;

  private final Provider<Context> contextProvider;

  private final Provider<AttrCipher> nativeCryptoProvider;

  private final Provider<KeyProvider> keyStoreProvider;

  static {
    assertionsDisabled = true;
  }

  private CertDatabaseHelperFactory(
      StorageModule module,
      Provider<Context> contextProvider,
      Provider<AttrCipher> nativeCryptoProvider,
      Provider<KeyProvider> keyStoreProvider) {
    if (!assertionsDisabled && module == null) throw new AssertionError();
    this.module = module;
    if (!assertionsDisabled && contextProvider == null) throw new AssertionError();
    this.contextProvider = contextProvider;
    if (!assertionsDisabled && nativeCryptoProvider == null) throw new AssertionError();
    this.nativeCryptoProvider = nativeCryptoProvider;
    if (!assertionsDisabled && keyStoreProvider == null) throw new AssertionError();
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public CertDatabaseHelper get() {
    return Preconditions.checkNotNull(
        StorageModule.provideCertDatabaseHelper(
            contextProvider.get(), nativeCryptoProvider.get(), keyStoreProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * This is the only way to obtain the factory, because the constructor is private.
   */
  public static Factory<CertDatabaseHelper> create(
      StorageModule module,
      Provider<Context> contextProvider,
      Provider<AttrCipher> nativeCryptoProvider,
      Provider<KeyProvider> keyStoreProvider) {
    return new CertDatabaseHelperFactory(
        module, contextProvider, nativeCryptoProvider, keyStoreProvider);
  }
}
