/*
 * Fills seven fields of a TwidCrypto from providers fixed at construction. create() records one
 * provider each for the session, certificate status, client store, certificate manager, key-name
 * resolver, app catalog and certificate repository. injectMembers calls get() on each provider
 * once per instance and assigns the result directly, which works because the fields are reachable
 * from this package. Whether two TwidCrypto objects share a dependency therefore depends on what
 * each provider returns on repeated calls.
 */
package com.welnotix.twid.client;

import dagger.MembersInjector;

import java.util.Objects;

import javax.inject.Provider;

import com.welnotix.twid.cert.AppCatalog;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.component.ClientStore;

public final class TwidCrypto_MembersInjector implements MembersInjector<TwidCrypto> {
  private static final boolean assertionsDisabled;

  static {
    assertionsDisabled = true;
  }

  private final Provider<ClientSession> clientSessionProvider;
  private final Provider<CertStatus> certStatusProvider;
  private final Provider<ClientStore> clientStoreProvider;
  private final Provider<CertManager> certManagerProvider;
  private final Provider<KeyNameResolver> keyNameResolverProvider;
  private final Provider<AppCatalog> appCatalogProvider;
  private final Provider<CertRepository> certRepositoryProvider;

  private TwidCrypto_MembersInjector(Provider<ClientSession> clientSessionProvider, Provider<CertStatus> certStatusProvider, Provider<ClientStore> clientStoreProvider, Provider<CertManager> certManagerProvider, Provider<KeyNameResolver> keyNameResolverProvider, Provider<AppCatalog> appCatalogProvider, Provider<CertRepository> certRepositoryProvider) {
    // With the flag fixed at true none of these seven checks throws; a null provider is stored and
    // fails only when injectMembers calls it.
    if (!assertionsDisabled && clientSessionProvider == null) {
      throw new AssertionError();
    }
    this.clientSessionProvider = clientSessionProvider;
    if (!assertionsDisabled && certStatusProvider == null) {
      throw new AssertionError();
    }
    this.certStatusProvider = certStatusProvider;
    if (!assertionsDisabled && clientStoreProvider == null) {
      throw new AssertionError();
    }
    this.clientStoreProvider = clientStoreProvider;
    if (!assertionsDisabled && certManagerProvider == null) {
      throw new AssertionError();
    }
    this.certManagerProvider = certManagerProvider;
    if (!assertionsDisabled && keyNameResolverProvider == null) {
      throw new AssertionError();
    }
    this.keyNameResolverProvider = keyNameResolverProvider;
    if (!assertionsDisabled && appCatalogProvider == null) {
      throw new AssertionError();
    }
    this.appCatalogProvider = appCatalogProvider;
    if (!assertionsDisabled && certRepositoryProvider == null) {
      throw new AssertionError();
    }
    this.certRepositoryProvider = certRepositoryProvider;
  }

  /**
   * Each argument has a distinct type parameter, so a misordered call fails to compile rather than
   * wiring the wrong dependency.
   */
  public static MembersInjector<TwidCrypto> create(Provider<ClientSession> clientSessionProvider, Provider<CertStatus> certStatusProvider, Provider<ClientStore> clientStoreProvider, Provider<CertManager> certManagerProvider, Provider<KeyNameResolver> keyNameResolverProvider, Provider<AppCatalog> appCatalogProvider, Provider<CertRepository> certRepositoryProvider) {
    return new TwidCrypto_MembersInjector(clientSessionProvider, certStatusProvider, clientStoreProvider, certManagerProvider, keyNameResolverProvider, appCatalogProvider, certRepositoryProvider);
  }

  @Override // dagger.MembersInjector
  public final void injectMembers(TwidCrypto instance) {
    // A null target fails here with a NullPointerException, before any provider is called.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // Assignments run in this fixed order, so if one provider throws, the fields set before it
    // keep their new values and those after it stay untouched.
    instance.clientSession = this.clientSessionProvider.get();
    instance.certStatus = this.certStatusProvider.get();
    instance.clientStore = this.clientStoreProvider.get();
    instance.certManager = this.certManagerProvider.get();
    instance.keyNameResolver = this.keyNameResolverProvider.get();
    instance.appCatalog = this.appCatalogProvider.get();
    instance.certRepository = this.certRepositoryProvider.get();
  }
}
