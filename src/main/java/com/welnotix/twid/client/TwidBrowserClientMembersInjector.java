package com.welnotix.twid.client;

import dagger.MembersInjector;

import java.util.Objects;

import javax.inject.Provider;

import com.welnotix.twid.cert.AppCatalog;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.component.ClientStore;

/**
 * Fills the eight dependency fields of a TwidBrowserClient, calling every provider once per
 * injection.
 */
public final class TwidBrowserClientMembersInjector
        implements MembersInjector<TwidBrowserClient> {
    private static final boolean $assertionsDisabled;
    private final Provider<AppCatalog> appCatalogProvider;
    private final Provider<TwidCrypto> cryptoProvider;
    private final Provider<CertManager> certManagerProvider;
    private final Provider<ClientSession> sessionProvider;
    private final Provider<ClientStore> clientStoreProvider;
    private final Provider<KeyNameResolver> keyNameResolverProvider;
    private final Provider<CertRepository> certRepositoryProvider;
    private final Provider<CertStatus> certStatusProvider;

    static {
        $assertionsDisabled = true;
    }

    /**
     * The parameter order is session, cert status, client store, cert manager, key name resolver,
     * app catalog, cert repository, crypto. create passes them through in that order, so callers
     * must match it.
     */
    private TwidBrowserClientMembersInjector(Provider<ClientSession> provider, Provider<CertStatus> provider2, Provider<ClientStore> provider3, Provider<CertManager> provider4, Provider<KeyNameResolver> provider5, Provider<AppCatalog> provider6, Provider<CertRepository> provider7, Provider<TwidCrypto> provider8) {
        // Every check passes because the flag is fixed to true. A null provider is accepted here
        // and only fails when injectMembers calls get() on it.
        if ($assertionsDisabled || provider != null) {
            this.sessionProvider = provider;
            if ($assertionsDisabled || provider2 != null) {
                this.certStatusProvider = provider2;
                if ($assertionsDisabled || provider3 != null) {
                    this.clientStoreProvider = provider3;
                    if ($assertionsDisabled || provider4 != null) {
                        this.certManagerProvider = provider4;
                        if ($assertionsDisabled || provider5 != null) {
                            this.keyNameResolverProvider = provider5;
                            if ($assertionsDisabled || provider6 != null) {
                                this.appCatalogProvider = provider6;
                                if ($assertionsDisabled || provider7 != null) {
                                    this.certRepositoryProvider = provider7;
                                    if ($assertionsDisabled || provider8 != null) {
                                        this.cryptoProvider = provider8;
                                        return;
                                    }
                                    throw new AssertionError();
                                }
                                throw new AssertionError();
                            }
                            throw new AssertionError();
                        }
                        throw new AssertionError();
                    }
                    throw new AssertionError();
                }
                throw new AssertionError();
            }
            throw new AssertionError();
        }
        throw new AssertionError();
    }

    public static MembersInjector<TwidBrowserClient> create(Provider<ClientSession> provider, Provider<CertStatus> provider2, Provider<ClientStore> provider3, Provider<CertManager> provider4, Provider<KeyNameResolver> provider5, Provider<AppCatalog> provider6, Provider<CertRepository> provider7, Provider<TwidCrypto> provider8) {
        return new TwidBrowserClientMembersInjector(provider, provider2, provider3, provider4, provider5, provider6, provider7, provider8);
    }

    @Override
    public final void injectMembers(TwidBrowserClient twidBrowserClient) {
        // A null target fails with NullPointerException before any provider is called.
        Objects.requireNonNull(twidBrowserClient, "Cannot inject members into a null reference");
        // Fields are set by provider type, not by matching names. cryptoClient takes the
        // ClientSession, certStore the CertStatus, certRepository the CertManager, certManager the
        // AppCatalog and webInfoHolder the CertRepository.
        twidBrowserClient.cryptoClient = this.sessionProvider.get();
        twidBrowserClient.certStore = this.certStatusProvider.get();
        twidBrowserClient.webInfoProvider = this.clientStoreProvider.get();
        twidBrowserClient.certRepository = this.certManagerProvider.get();
        twidBrowserClient.settingsStore = this.keyNameResolverProvider.get();
        twidBrowserClient.certManager = this.appCatalogProvider.get();
        twidBrowserClient.webInfoHolder = this.certRepositoryProvider.get();
        twidBrowserClient.twidCrypto = this.cryptoProvider.get();
    }
}
