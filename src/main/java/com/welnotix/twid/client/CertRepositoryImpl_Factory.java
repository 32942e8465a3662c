/*
 * Dagger factory that builds a CertRepositoryImpl from a Context supplied by a Provider; each
 * get() call asks the provider for a Context and constructs a new instance, with no caching in
 * this class.
 */
package com.welnotix.twid.client;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CertRepositoryImpl_Factory implements Factory<CertRepositoryImpl> {
  private static final boolean assertionsDisabled;

  static {
    assertionsDisabled = true;
  }

  private final Provider<Context> contextProvider;

  private CertRepositoryImpl_Factory(Provider<Context> contextProvider2) {
    // The flag is fixed at true, so this check never throws and a null provider only fails once
    // get() calls it.
    if (!assertionsDisabled && contextProvider2 == null) {
      throw new AssertionError();
    }
    this.contextProvider = contextProvider2;
  }

  public static Factory<CertRepositoryImpl> create(Provider<Context> contextProvider2) {
    return new CertRepositoryImpl_Factory(contextProvider2);
  }

  @Override // javax.inject.Provider
  public final CertRepositoryImpl get() {
    return new CertRepositoryImpl(contextProvider.get());
  }
}
