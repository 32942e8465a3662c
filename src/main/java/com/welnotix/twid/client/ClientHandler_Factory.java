/*
 * Creates ClientHandler instances for Dagger: get() calls the no-argument constructor and then
 * passes the new object to the stored MembersInjector, so callers receive it with its fields
 * already set.
 */
package com.welnotix.twid.client;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class ClientHandler_Factory implements Factory<ClientHandler> {
  private static final boolean assertionsDisabled;

  static {
    assertionsDisabled = true;
  }

  private final MembersInjector<ClientHandler> membersInjector;

  private ClientHandler_Factory(MembersInjector<ClientHandler> membersInjector2) {
    if (!assertionsDisabled && membersInjector2 == null) {
      throw new AssertionError();
    }
    this.membersInjector = membersInjector2;
  }

  public static Factory<ClientHandler> create(MembersInjector<ClientHandler> membersInjector2) {
    return new ClientHandler_Factory(membersInjector2);
  }

  @Override // javax.inject.Provider
  public final ClientHandler get() {
    // injectMembers fills the fields and hands back the same instance, which is why the result can
    // be cast back to ClientHandler.
    return (ClientHandler) MembersInjectors.injectMembers(this.membersInjector, new ClientHandler());
  }
}
