/*
 * Dagger members injector that fills eight fields of TwidBrowserClient, one from each stored
 * Provider. create hands the providers straight to the private constructor, which stores them.
 * injectMembers then asks each provider for a value and assigns it to the matching field.
 */
package com.welnotix.twid.client;

import dagger.MembersInjector;

import java.util.Objects;

import javax.inject.Provider;

import com.welnotix.twid.cert.AppCatalog;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.component.ClientStore;

public final class TwidBrowserClientMembersInjector
        implements MembersInjector<TwidBrowserClient> {
    /**
     * Set to true in the static block, so every "$assertionsDisabled || provider != null" test in
     * the constructor passes whatever the provider is.
     */
    private static final boolean $assertionsDisabled;
    private final Provider<AppCatalog> appCatalogProvider;
    private final Provider<TwidCrypto> cryptoProvider;
    private final Provider<CertManager> certManagerProvider;
    private final Provider<ClientSession> clientSessionProvider;
    private final Provider<ClientStore> clientStoreProvider;
    private final Provider<KeyNameResolver> keyNameResolverProvider;
    private final Provider<CertRepository> certRepositoryProvider;
    private final Provider<CertStatus> certStatusProvider;

    static {
        $assertionsDisabled = true;
    }

    /**
     * Each provider is checked and stored in turn, nested one level per provider. Because the flag
     * is true, every level stores its provider and the final return is reached, so none of the
     * AssertionError throws run. The parameter order matches create's, not the order in which the
     * fields are declared.
     */
    private TwidBrowserClientMembersInjector(Provider<ClientSession> clientSessionProvider, Provider<CertStatus> certStatusProvider, Provider<ClientStore> clientStoreProvider, Provider<CertManager> certManagerProvider, Provider<KeyNameResolver> keyNameResolverProvider, Provider<AppCatalog> appCatalogProvider, Provider<CertRepository> certRepositoryProvider, Provider<TwidCrypto> cryptoProvider) {
        if ($assertionsDisabled || clientSessionProvider != null) {
            this.clientSessionProvider = clientSessionProvider;
            if ($assertionsDisabled || certStatusProvider != null) {
                this.certStatusProvider = certStatusProvider;
                if ($assertionsDisabled || clientStoreProvider != null) {
                    this.clientStoreProvider = clientStoreProvider;
                    if ($assertionsDisabled || certManagerProvider != null) {
                        this.certManagerProvider = certManagerProvider;
                        if ($assertionsDisabled || keyNameResolverProvider != null) {
                            this.keyNameResolverProvider = keyNameResolverProvider;
                            if ($assertionsDisabled || appCatalogProvider != null) {
                                this.appCatalogProvider = appCatalogProvider;
                                if ($assertionsDisabled || certRepositoryProvider != null) {
                                    this.certRepositoryProvider = certRepositoryProvider;
                                    if ($assertionsDisabled || cryptoProvider != null) {
                                        this.cryptoProvider = cryptoProvider;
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

    /**
     * Passes its arguments in the same order to the constructor, so the two signatures must stay
     * aligned.
     */
    public static MembersInjector<TwidBrowserClient> create(Provider<ClientSession> clientSessionProvider, Provider<CertStatus> certStatusProvider, Provider<ClientStore> clientStoreProvider, Provider<CertManager> certManagerProvider, Provider<KeyNameResolver> keyNameResolverProvider, Provider<AppCatalog> appCatalogProvider, Provider<CertRepository> certRepositoryProvider, Provider<TwidCrypto> cryptoProvider) {
        return new TwidBrowserClientMembersInjector(clientSessionProvider, certStatusProvider, clientStoreProvider, certManagerProvider, keyNameResolverProvider, appCatalogProvider, certRepositoryProvider, cryptoProvider);
    }

    @Override
    public final void injectMembers(TwidBrowserClient twidBrowserClient) {
        // A null client fails at once with a NullPointerException carrying this message, before
        // any provider is asked for a value.
        Objects.requireNonNull(twidBrowserClient, "Cannot inject members into a null reference");
        // Providers are called in this fixed order on every injection, with one get each. Whether
        // each call yields a shared or a new instance depends on its binding; for example,
        // KeyNameResolver and CertRepository come from singleton bindings in TwidClientModule.
        twidBrowserClient.clientSession = this.clientSessionProvider.get();
        twidBrowserClient.certStatus = this.certStatusProvider.get();
        twidBrowserClient.clientStore = this.clientStoreProvider.get();
        twidBrowserClient.certManager = this.certManagerProvider.get();
        twidBrowserClient.keyNameResolver = this.keyNameResolverProvider.get();
        twidBrowserClient.appCatalog = this.appCatalogProvider.get();
        twidBrowserClient.certRepository = this.certRepositoryProvider.get();
        // twidCrypto is set last, and the signing tasks read client.twidCrypto, so they depend on
        // injection having completed.
        twidBrowserClient.twidCrypto = this.cryptoProvider.get();
    }
}
