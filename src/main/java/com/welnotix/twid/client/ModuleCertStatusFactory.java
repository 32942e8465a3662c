/*
 * Supplies the CertStatus binding by building a new DummyCertStatus around the stored
 * TwidClientModule on every get() call.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ModuleCertStatusFactory implements Factory<CertStatus> {
  private static final boolean assertionsDisabled;

  static {
    assertionsDisabled = true;
  }

  private final TwidClientModule module;

  private ModuleCertStatusFactory(TwidClientModule module2) {
    if (!assertionsDisabled && module2 == null) {
      throw new AssertionError();
    }
    this.module = module2;
  }

  public static Factory<CertStatus> create(TwidClientModule module2) {
    return new ModuleCertStatusFactory(module2);
  }

  @Override // javax.inject.Provider
  public final CertStatus get() {
    // A new expression never yields null, so the check passes the object straight through before
    // the cast to the interface type.
    return (CertStatus) Preconditions.checkNotNull(new DummyCertStatus(this.module), "Cannot return null from a non-@Nullable @Provides method");
  }
}
