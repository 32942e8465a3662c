package com.welnotix.twid.client;

import dagger.MembersInjector;

import java.util.Objects;

import javax.inject.Provider;

import com.welnotix.twid.cert.AppCatalog;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.component.ClientStore;

/**
 * Dagger MembersInjector for TwidCrypto. It assigns the session, status, key manager, cert store,
 * key name resolver, cert info and cert repository fields from their providers.
 */
public final class TwidCrypto_MembersInjector implements MembersInjector<TwidCrypto> {
  private static final boolean assertionsDisabled;

  static {
    // Always true, so none of the seven null checks in the constructor ever runs. A null provider
    // is stored and fails only when injectMembers calls it.
    assertionsDisabled = true;
  }

  private final Provider<ClientSession> sessionProvider;
  private final Provider<CertStatus> statusProvider;
  private final Provider<ClientStore> keyManagerProvider;
  private final Provider<CertManager> certStoreProvider;
  private final Provider<KeyNameResolver> keyNameResolverProvider;
  private final Provider<AppCatalog> certInfoProvider;
  private final Provider<CertRepository> certRepositoryProvider;

  private TwidCrypto_MembersInjector(Provider<ClientSession> sessionProvider2, Provider<CertStatus> statusProvider2, Provider<ClientStore> keyManagerProvider2, Provider<CertManager> certStoreProvider2, Provider<KeyNameResolver> keyNameResolverProvider2, Provider<AppCatalog> certInfoProvider2, Provider<CertRepository> certRepositoryProvider2) {
    if (!assertionsDisabled && sessionProvider2 == null) {
      throw new AssertionError();
    }
    this.sessionProvider = sessionProvider2;
    if (!assertionsDisabled && statusProvider2 == null) {
      throw new AssertionError();
    }
    this.statusProvider = statusProvider2;
    if (!assertionsDisabled && keyManagerProvider2 == null) {
      throw new AssertionError();
    }
    this.keyManagerProvider = keyManagerProvider2;
    if (!assertionsDisabled && certStoreProvider2 == null) {
      throw new AssertionError();
    }
    this.certStoreProvider = certStoreProvider2;
    if (!assertionsDisabled && keyNameResolverProvider2 == null) {
      throw new AssertionError();
    }
    this.keyNameResolverProvider = keyNameResolverProvider2;
    if (!assertionsDisabled && certInfoProvider2 == null) {
      throw new AssertionError();
    }
    this.certInfoProvider = certInfoProvider2;
    if (!assertionsDisabled && certRepositoryProvider2 == null) {
      throw new AssertionError();
    }
    this.certRepositoryProvider = certRepositoryProvider2;
  }

  /**
   * The argument order must match the constructor's parameter order. All seven parameters are
   * Provider types, so a swap between two with the same type would not be caught at compile time.
   */
  public static MembersInjector<TwidCrypto> create(Provider<ClientSession> sessionProvider2, Provider<CertStatus> statusProvider2, Provider<ClientStore> keyManagerProvider2, Provider<CertManager> certStoreProvider2, Provider<KeyNameResolver> keyNameResolverProvider2, Provider<AppCatalog> certInfoProvider2, Provider<CertRepository> certRepositoryProvider2) {
    return new TwidCrypto_MembersInjector(sessionProvider2, statusProvider2, keyManagerProvider2, certStoreProvider2, keyNameResolverProvider2, certInfoProvider2, certRepositoryProvider2);
  }

  @Override // dagger.MembersInjector
  public final void injectMembers(TwidCrypto instance) {
    // A null instance fails here with a NullPointerException before any provider is called.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // Fields are assigned in this order, one get() per field. If a provider throws, the fields
    // after it stay unset.
    instance.session = this.sessionProvider.get();
    instance.status = this.statusProvider.get();
    instance.keyManager = this.keyManagerProvider.get();
    instance.certStore = this.certStoreProvider.get();
    instance.keyNameResolver = this.keyNameResolverProvider.get();
    instance.certInfo = this.certInfoProvider.get();
    instance.certRepository = this.certRepositoryProvider.get();
  }
}
