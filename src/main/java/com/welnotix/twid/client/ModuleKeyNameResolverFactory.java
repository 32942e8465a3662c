/*
 * Supplies the KeyNameResolver binding: get() pulls a SignerAdapter from its provider and passes
 * it to the static TwidClientModule.provideSigner, whose result becomes the resolver.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ModuleKeyNameResolverFactory implements Factory<KeyNameResolver> {
  private static final boolean assertionsDisabled;

  static {
    assertionsDisabled = true;
  }

  private final TwidClientModule module;
  private final Provider<SignerAdapter> certSourceProvider;

  private ModuleKeyNameResolverFactory(TwidClientModule module2, Provider<SignerAdapter> certSourceProvider2) {
    if (!assertionsDisabled && module2 == null) {
      throw new AssertionError();
    }
    this.module = module2;
    // Like the module check above, this never throws while the flag stays true.
    if (!assertionsDisabled && certSourceProvider2 == null) {
      throw new AssertionError();
    }
    this.certSourceProvider = certSourceProvider2;
  }

  public static Factory<KeyNameResolver> create(TwidClientModule module2, Provider<SignerAdapter> certSourceProvider2) {
    return new ModuleKeyNameResolverFactory(module2, certSourceProvider2);
  }

  @Override // javax.inject.Provider
  public final KeyNameResolver get() {
    // A null result from provideSigner becomes a NullPointerException carrying this message
    // instead of being returned to the caller.
    return (KeyNameResolver) Preconditions.checkNotNull(TwidClientModule.provideSigner(certSourceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
