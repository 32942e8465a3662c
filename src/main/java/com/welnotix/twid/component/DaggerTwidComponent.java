/*
 * Builds the object graph behind TwidComponent. initialize turns each dependency's factory into a
 * Provider, using the modules in a Builder that TwidCore fills in, and the getters hand out
 * objects from those providers. Most providers are wrapped in DoubleCheck, which defers the
 * wrapped get() until the first request and then returns that same instance every time, so a
 * single object is shared by everything that depends on it. The TwidCrypto and TwidBrowserClient
 * providers are not wrapped, and the browser client's injector takes the crypto provider, so
 * cryptoProvider must be assigned first.
 */
package com.welnotix.twid.component;

import android.content.Context;

import com.welnotix.twid.cert.AppCatalog;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.cert.CertManagerFactory;
import com.welnotix.twid.cert.CertTaskFactory;
import com.welnotix.twid.cert.CertTaskModule;
import com.welnotix.twid.cert.CertTaskModuleFactory;
import com.welnotix.twid.cert.CertTaskRunner;
import com.welnotix.twid.client.CertRepository;
import com.welnotix.twid.client.CertRepositoryImpl;
import com.welnotix.twid.client.CertRepositoryImpl_Factory;
import com.welnotix.twid.client.CertStatus;
import com.welnotix.twid.client.ClientHandler;
import com.welnotix.twid.client.ClientHandler_Factory;
import com.welnotix.twid.client.ClientHandler_MembersInjector;
import com.welnotix.twid.client.ClientSession;
import com.welnotix.twid.client.KeyNameResolver;
import com.welnotix.twid.client.ModuleCertRepositoryFactory;
import com.welnotix.twid.client.ModuleCertStatusFactory;
import com.welnotix.twid.client.ModuleClientSessionFactory;
import com.welnotix.twid.client.ModuleKeyNameResolverFactory;
import com.welnotix.twid.client.SignerAdapter;
import com.welnotix.twid.client.SignerAdapterFactory;
import com.welnotix.twid.client.TwidBrowserClient;
import com.welnotix.twid.client.TwidBrowserClientFactory;
import com.welnotix.twid.client.TwidBrowserClientMembersInjector;
import com.welnotix.twid.client.TwidClientModule;
import com.welnotix.twid.client.TwidCrypto;
import com.welnotix.twid.client.TwidCrypto_Factory;
import com.welnotix.twid.client.TwidCrypto_MembersInjector;
import com.welnotix.twid.db.CertDatabase;
import com.welnotix.twid.db.CertDatabaseHelper;
import com.welnotix.twid.db.CertDatabaseHelperFactory;
import com.welnotix.twid.db.StorageModule;
import com.welnotix.twid.db.CertDatabaseFactory;
import com.welnotix.twid.keystore.AttrCipher;
import com.welnotix.twid.keystore.CryptoServiceModuleFactory;
import com.welnotix.twid.keystore.DeviceIdentity;
import com.welnotix.twid.keystore.DeviceIdentityFactory;
import com.welnotix.twid.keystore.KeyInfoModuleFactory;
import com.welnotix.twid.keystore.CryptoService;
import com.welnotix.twid.keystore.KeyProvider;
import com.welnotix.twid.keystore.KeystoreModule;
import com.welnotix.twid.keystore.NamingModuleFactory;
import com.welnotix.twid.keystore.NativeNamingService;
import com.welnotix.twid.keystore.NativeNamingServiceFactory;
import com.welnotix.twid.keystore.TwcaCryptoService;
import com.welnotix.twid.keystore.TwcaCryptoServiceFactory;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerTwidComponent implements TwidComponent {

    // Always true, so each "!assertionsOff && x == null" test below is false and these null checks
    // never throw.
    private static final boolean assertionsOff = true;
    // Several factories created later in initialize read this field, so it must be assigned before
    // them; otherwise they would capture null.
    private Provider<Context> contextProvider;
    // This field and the ones below it back the TwidComponent getters, so a getter returns
    // whatever its provider yields.
    private Provider<ClientStore> clientStoreProvider;
    private Provider<AttrCipher> attrCipherProvider;
    private Provider<KeyProvider> keyProviderProvider;
    private Provider<CryptoService> cryptoServiceProvider;
    private Provider<CertDatabase> certDatabaseProvider;
    private Provider<TwidBrowserClient> browserClientProvider;
    private Provider<TwidCrypto> cryptoProvider;

    // initialize reads all five module fields of the builder, so TwidCore.buildComponent gives
    // each one a value before calling the byte-marked constructor that leads here.
    private DaggerTwidComponent(Builder builder) {
        if (!assertionsOff && builder == null) {
            throw new AssertionError();
        } else {
            initialize(builder);
            return;
        }
    }

    // The byte parameter only distinguishes this package-visible constructor from the private one.
    DaggerTwidComponent(Builder builder, byte marker) {
        this(builder);
    }

    // Returns an empty Builder. Builder has no build method, so the caller sets its
    // package-private module fields and passes it to DaggerTwidComponent(Builder, byte), as
    // TwidCore.buildComponent does.
    public static Builder builder() {
        return new Builder((byte) 0);
    }

    // Each provider is built only from module fields and providers created above it, so the lines
    // follow dependency order. For example, certDatabaseProvider needs certDatabaseHelperProvider,
    // keyProviderProvider and attrCipherProvider, and all three are assigned before it. Moving a
    // field assignment below a line that uses it would hand null to that factory.
    private void initialize(final Builder builder) {
        // Memoized, so every dependent gets the same Context, read once from twidModule.
        contextProvider = DoubleCheck.provider(ProvideContextFactory.create(builder.twidModule));
        // Only the ClientStore factory uses SystemInfo. Because it is memoized, the constructor's
        // package lookup and resource reads happen once per component.
        Provider<SystemInfo> systemInfoProvider = DoubleCheck.provider(SystemInfoFactory.create(contextProvider));
        clientStoreProvider = DoubleCheck.provider(ProvideClientStoreFactory.create(builder.twidModule, systemInfoProvider));
        Provider<NativeNamingService> nativeNamingServiceProvider = DoubleCheck.provider(NativeNamingServiceFactory.create());
        // The same AttrCipher goes to the device identity, the database helper, the database and
        // getAttrCipher.
        attrCipherProvider = DoubleCheck.provider(NamingModuleFactory.create(builder.keystoreModule, nativeNamingServiceProvider));
        Provider<DeviceIdentity> deviceIdentityProvider = DoubleCheck.provider(DeviceIdentityFactory.create(contextProvider, attrCipherProvider));
        keyProviderProvider = DoubleCheck.provider(KeyInfoModuleFactory.create(builder.keystoreModule, deviceIdentityProvider));
        Provider<CertDatabaseHelper> certDatabaseHelperProvider = DoubleCheck.provider(CertDatabaseHelperFactory.create(builder.storageModule, contextProvider, attrCipherProvider, keyProviderProvider));
        certDatabaseProvider = DoubleCheck.provider(CertDatabaseFactory.create(builder.storageModule, certDatabaseHelperProvider, keyProviderProvider, attrCipherProvider));
        Provider<TwcaCryptoService> twcaCryptoServiceProvider = DoubleCheck.provider(TwcaCryptoServiceFactory.create(contextProvider));
        cryptoServiceProvider = DoubleCheck.provider(CryptoServiceModuleFactory.create(builder.keystoreModule, twcaCryptoServiceProvider));
        Provider<ClientSession> clientSessionProvider = DoubleCheck.provider(ModuleClientSessionFactory.create(builder.clientModule));
        Provider<CertStatus> certStatusProvider = DoubleCheck.provider(ModuleCertStatusFactory.create(builder.clientModule));
        // This single CertManager is shared by the task runner and by the TwidCrypto,
        // TwidBrowserClient and ClientHandler injectors.
        Provider<CertManager> certManagerProvider = DoubleCheck.provider(CertManagerFactory.create(clientStoreProvider, certDatabaseProvider, keyProviderProvider));
        Provider<SignerAdapter> signerAdapterProvider = DoubleCheck.provider(SignerAdapterFactory.create(certDatabaseProvider));
        Provider<KeyNameResolver> keyNameResolverProvider = DoubleCheck.provider(ModuleKeyNameResolverFactory.create(builder.clientModule, signerAdapterProvider));
        Provider<CertTaskRunner> certTaskRunnerProvider = DoubleCheck.provider(CertTaskFactory.create(keyProviderProvider, certDatabaseProvider, certManagerProvider));
        Provider<AppCatalog> appCatalogProvider = DoubleCheck.provider(CertTaskModuleFactory.create(builder.taskModule, certTaskRunnerProvider));
        Provider<CertRepositoryImpl> certRepositoryImplProvider = DoubleCheck.provider(CertRepositoryImpl_Factory.create(contextProvider));
        Provider<CertRepository> certRepositoryProvider = DoubleCheck.provider(ModuleCertRepositoryFactory.create(builder.clientModule, certRepositoryImplProvider));
        // The injector holds seven DoubleCheck-wrapped providers, so every TwidCrypto draws its
        // session, status, store, manager, resolver, catalog and repository from the same shared
        // instances.
        MembersInjector<TwidCrypto> cryptoInjector = TwidCrypto_MembersInjector.create(clientSessionProvider, certStatusProvider, clientStoreProvider, certManagerProvider, keyNameResolverProvider, appCatalogProvider, certRepositoryProvider);
        // Not wrapped in DoubleCheck, so each get() goes through TwidCrypto_Factory instead of
        // returning a cached object. This line must come before the browser client injector, which
        // takes cryptoProvider as its last argument.
        cryptoProvider = TwidCrypto_Factory.create(cryptoInjector);
        MembersInjector<TwidBrowserClient> browserClientInjector = TwidBrowserClientMembersInjector.create(clientSessionProvider, certStatusProvider, clientStoreProvider, certManagerProvider, keyNameResolverProvider, appCatalogProvider, certRepositoryProvider, cryptoProvider);
        // Also left unwrapped, so it produces a new TwidBrowserClient per request, as noted at
        // getBrowserClient.
        browserClientProvider = TwidBrowserClientFactory.create(browserClientInjector);
        MembersInjector<ClientHandler> clientHandlerInjector = ClientHandler_MembersInjector.create(certManagerProvider, certRepositoryProvider);
        Provider<ClientHandler> clientHandlerProvider = ClientHandler_Factory.create(clientHandlerInjector);
    }

    @Override
    public final ClientStore getClientStore() {
        // The first call builds the ClientStore, and through it SystemInfo; later calls return
        // that same object.
        return this.clientStoreProvider.get();
    }

    @Override
    public final CertDatabase getCertDatabase() {
        return this.certDatabaseProvider.get();
    }

    @Override
    public final CryptoService getCryptoService() {
        // Memoized, so TwidCore.initComponent and every later caller receive one shared
        // CryptoService.
        return this.cryptoServiceProvider.get();
    }

    @Override
    public final AttrCipher getAttrCipher() {
        return this.attrCipherProvider.get();
    }

    // A new TwidBrowserClient on each call, unlike the shared objects returned by getClientStore,
    // getCertDatabase, getCryptoService and getAttrCipher.
    @Override
    public final TwidBrowserClient getBrowserClient() {
        return browserClientProvider.get();
    }

    @Override
    public final TwidCrypto getCrypto() {
        // Unlike the four shared getters, this is not backed by DoubleCheck, so it is not cached
        // here.
        return this.cryptoProvider.get();
    }

    // Holds the modules that the graph's factories draw on. TwidCore sets twidModule from the
    // caller and puts a new default in each of the other four fields that is still null.
    public static final class Builder {
        TwidModule twidModule;
        KeystoreModule keystoreModule;
        StorageModule storageModule;
        TwidClientModule clientModule;
        CertTaskModule taskModule;

        private Builder() {
        }

        Builder(byte b) {
            this();
        }
    }
}
