package com.welnotix.twid.client;

import dagger.MembersInjector;

import java.util.Objects;

import javax.inject.Provider;

import com.welnotix.twid.cert.CertManager;

/**
 * Dagger MembersInjector for ClientHandler. It fills certStore and certRepository from their
 * providers.
 */
public final class ClientHandler_MembersInjector implements MembersInjector<ClientHandler> {
  private static final boolean assertionsDisabled;

  static {
    // Always true, so the constructor's null checks never run and null providers are kept.
    assertionsDisabled = true;
  }

  private final Provider<CertManager> certStoreProvider;
  private final Provider<CertRepository> certRepositoryProvider;

  private ClientHandler_MembersInjector(Provider<CertManager> certStoreProvider2, Provider<CertRepository> certRepositoryProvider2) {
    if (!assertionsDisabled && certStoreProvider2 == null) {
      throw new AssertionError();
    }
    this.certStoreProvider = certStoreProvider2;
    if (!assertionsDisabled && certRepositoryProvider2 == null) {
      throw new AssertionError();
    }
    this.certRepositoryProvider = certRepositoryProvider2;
  }

  public static MembersInjector<ClientHandler> create(Provider<CertManager> certStoreProvider2, Provider<CertRepository> certRepositoryProvider2) {
    return new ClientHandler_MembersInjector(certStoreProvider2, certRepositoryProvider2);
  }

  @Override // dagger.MembersInjector
  public final void injectMembers(ClientHandler instance) {
    // A null instance fails here with a NullPointerException before any provider is called.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // Each injection calls get() again, so whether handlers share these objects depends on the
    // providers.
    instance.certStore = certStoreProvider.get();
    instance.certRepository = certRepositoryProvider.get();
  }
}
