/*
 * Builds TwidCrypto objects for Dagger: get() runs the no-argument constructor and then lets the
 * stored MembersInjector fill the fields before returning the object.
 */
package com.welnotix.twid.client;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class TwidCrypto_Factory implements Factory<TwidCrypto> {
  private static final boolean assertionsDisabled;

  static {
    assertionsDisabled = true;
  }

  private final MembersInjector<TwidCrypto> membersInjector;

  private TwidCrypto_Factory(MembersInjector<TwidCrypto> membersInjector2) {
    if (!assertionsDisabled && membersInjector2 == null) {
      throw new AssertionError();
    }
    this.membersInjector = membersInjector2;
  }

  public static Factory<TwidCrypto> create(MembersInjector<TwidCrypto> membersInjector2) {
    return new TwidCrypto_Factory(membersInjector2);
  }

  @Override // javax.inject.Provider
  public final TwidCrypto get() {
    // Each call yields a new, fully injected instance; nothing in this class reuses an earlier
    // one.
    return (TwidCrypto) MembersInjectors.injectMembers(this.membersInjector, new TwidCrypto());
  }
}
