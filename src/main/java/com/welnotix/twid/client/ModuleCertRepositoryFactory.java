/*
 * Supplies the CertRepository binding: get() obtains a CertRepositoryImpl from its provider,
 * passes it to the static TwidClientModule.provideVerifier, and returns the result typed as the
 * interface.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ModuleCertRepositoryFactory implements Factory<CertRepository> {
  private static final boolean assertionsDisabled;

  static {
    assertionsDisabled = true;
  }

  private final TwidClientModule module;
  private final Provider<CertRepositoryImpl> certRepositoryProvider;

  private ModuleCertRepositoryFactory(TwidClientModule module2, Provider<CertRepositoryImpl> certRepositoryProvider2) {
    // With the flag fixed at true, neither this check nor the next throws, so null arguments are
    // stored as given.
    if (!assertionsDisabled && module2 == null) {
      throw new AssertionError();
    }
    this.module = module2;
    if (!assertionsDisabled && certRepositoryProvider2 == null) {
      throw new AssertionError();
    }
    this.certRepositoryProvider = certRepositoryProvider2;
  }

  public static Factory<CertRepository> create(TwidClientModule module2, Provider<CertRepositoryImpl> certRepositoryProvider2) {
    return new ModuleCertRepositoryFactory(module2, certRepositoryProvider2);
  }

  @Override // javax.inject.Provider
  public final CertRepository get() {
    // Preconditions.checkNotNull throws a NullPointerException with this message if
    // provideVerifier returns null, so get() never hands null to its callers.
    return (CertRepository) Preconditions.checkNotNull(TwidClientModule.provideVerifier(certRepositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
