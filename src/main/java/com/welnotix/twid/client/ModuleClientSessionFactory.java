/*
 * Supplies the ClientSession binding; each get() call constructs a new ClientSessionImpl from the
 * stored TwidClientModule, so every call yields a separate object.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ModuleClientSessionFactory implements Factory<ClientSession> {
  private static final boolean assertionsDisabled;

  static {
    assertionsDisabled = true;
  }

  private final TwidClientModule module;

  private ModuleClientSessionFactory(TwidClientModule module2) {
    // Never throws while the flag stays true, so a null module is stored and passed on to
    // ClientSessionImpl.
    if (!assertionsDisabled && module2 == null) {
      throw new AssertionError();
    }
    this.module = module2;
  }

  public static Factory<ClientSession> create(TwidClientModule module2) {
    return new ModuleClientSessionFactory(module2);
  }

  @Override // javax.inject.Provider
  public final ClientSession get() {
    // A new expression never yields null, so checkNotNull returns the object unchanged.
    return (ClientSession) Preconditions.checkNotNull(new ClientSessionImpl(this.module), "Cannot return null from a non-@Nullable @Provides method");
  }
}
