/*
 * Sets the two injected fields of a ClientHandler from providers held since construction. create()
 * stores the providers; injectMembers then pulls one CertManager and one CertRepository on every
 * call and writes them straight into the package-private fields, which works only because both
 * classes share this package.
 */
package com.welnotix.twid.client;

import dagger.MembersInjector;

import java.util.Objects;

import javax.inject.Provider;

import com.welnotix.twid.cert.CertManager;

public final class ClientHandler_MembersInjector implements MembersInjector<ClientHandler> {
  private static final boolean assertionsDisabled;

  static {
    assertionsDisabled = true;
  }

  private final Provider<CertManager> certManagerProvider;
  private final Provider<CertRepository> certRepositoryProvider;

  private ClientHandler_MembersInjector(Provider<CertManager> certManagerProvider, Provider<CertRepository> certRepositoryProvider) {
    // Neither this check nor the next one ever throws while the flag stays true, so a null
    // provider is stored as given.
    if (!assertionsDisabled && certManagerProvider == null) {
      throw new AssertionError();
    }
    this.certManagerProvider = certManagerProvider;
    if (!assertionsDisabled && certRepositoryProvider == null) {
      throw new AssertionError();
    }
    this.certRepositoryProvider = certRepositoryProvider;
  }

  public static MembersInjector<ClientHandler> create(Provider<CertManager> certManagerProvider, Provider<CertRepository> certRepositoryProvider) {
    return new ClientHandler_MembersInjector(certManagerProvider, certRepositoryProvider);
  }

  @Override // dagger.MembersInjector
  public final void injectMembers(ClientHandler instance) {
    // A null target fails here with a NullPointerException before either provider is consulted.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    instance.certManager = certManagerProvider.get();
    instance.certRepository = certRepositoryProvider.get();
  }
}
