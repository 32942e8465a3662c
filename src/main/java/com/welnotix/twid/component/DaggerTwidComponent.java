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
import com.welnotix.twid.db.UserIdHasherFactory;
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

/**
 * Object graph behind TwidCore. Every provider is set up once in initialize. Most are wrapped in
 * DoubleCheck, so each of those objects is created on its first get() and then shared for the life
 * of this component.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerTwidComponent implements TwidComponent {

    // Always true, so the null check on the builder in the constructor never runs.
    private static final boolean assertionsOff = true;
    private Provider<Context> contextProvider;
    private Provider<ClientStore> handlerProvider;
    private Provider<AttrCipher> settingsProvider;
    private Provider<KeyProvider> storageProvider;
    private Provider<CryptoService> deviceInfoProvider;
    private Provider<CertDatabase> certificateServiceProvider;
    private Provider<TwidBrowserClient> browserClientProvider;
    private Provider<TwidCrypto> cryptoProvider;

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

    // Returns an empty Builder. The caller must fill the module fields before constructing the
    // component, as TwidCore.buildComponent does.
    public static Builder builder() {
        return new Builder((byte) 0);
    }

    // Providers are created in dependency order: each factory receives providers assigned on
    // earlier lines. Moving a line above one it depends on either passes a still-null field or
    // fails to compile. Nothing is instantiated here; objects are built on the first get().
    private void initialize(final Builder builder) {
        contextProvider = DoubleCheck.provider(ProvideContextFactory.create(builder.twidModule));
        Provider<SystemInfo> systemInfoProvider = DoubleCheck.provider(SystemInfoFactory.create(contextProvider));
        handlerProvider = DoubleCheck.provider(ProvideHandlerFactory.create(builder.twidModule, systemInfoProvider));
        Provider<NativeNamingService> clockProvider = DoubleCheck.provider(NativeNamingServiceFactory.create());
        settingsProvider = DoubleCheck.provider(NamingModuleFactory.create(builder.keystoreModule, clockProvider));
        Provider<DeviceIdentity> settingsStoreProvider = DoubleCheck.provider(DeviceIdentityFactory.create(contextProvider, settingsProvider));
        storageProvider = DoubleCheck.provider(KeyInfoModuleFactory.create(builder.keystoreModule, settingsStoreProvider));
        Provider<CertDatabaseHelper> certificateProvider = DoubleCheck.provider(CertDatabaseHelperFactory.create(builder.storageModule, contextProvider, settingsProvider, storageProvider));
        certificateServiceProvider = DoubleCheck.provider(UserIdHasherFactory.create(builder.storageModule, certificateProvider, storageProvider, settingsProvider));
        Provider<TwcaCryptoService> networkInfoProvider = DoubleCheck.provider(TwcaCryptoServiceFactory.create(contextProvider));
        deviceInfoProvider = DoubleCheck.provider(CryptoServiceModuleFactory.create(builder.keystoreModule, networkInfoProvider));
        Provider<ClientSession> urlProvider = DoubleCheck.provider(ModuleClientSessionFactory.create(builder.clientModule));
        Provider<CertStatus> userAgentProvider = DoubleCheck.provider(ModuleCertStatusFactory.create(builder.clientModule));
        Provider<CertManager> signerProvider = DoubleCheck.provider(CertManagerFactory.create(handlerProvider, certificateServiceProvider, storageProvider));
        Provider<SignerAdapter> callbackProvider = DoubleCheck.provider(SignerAdapterFactory.create(certificateServiceProvider));
        Provider<KeyNameResolver> bridgeProvider = DoubleCheck.provider(ModuleKeyNameResolverFactory.create(builder.clientModule, callbackProvider));
        Provider<CertTaskRunner> verifierProvider = DoubleCheck.provider(CertTaskFactory.create(storageProvider, certificateServiceProvider, signerProvider));
        Provider<AppCatalog> validatorProvider = DoubleCheck.provider(CertTaskModuleFactory.create(builder.taskModule, verifierProvider));
        Provider<CertRepositoryImpl> webViewProvider = DoubleCheck.provider(CertRepositoryImpl_Factory.create(contextProvider));
        Provider<CertRepository> jsBridgeProvider = DoubleCheck.provider(ModuleCertRepositoryFactory.create(builder.clientModule, webViewProvider));
        // The TwidCrypto and TwidBrowserClient providers are not wrapped in DoubleCheck, so every
        // get() builds a new instance and injects its members. The providers injected into them
        // are the shared, DoubleCheck-wrapped ones.
        MembersInjector<TwidCrypto> cryptoInjector = TwidCrypto_MembersInjector.create(urlProvider, userAgentProvider, handlerProvider, signerProvider, bridgeProvider, validatorProvider, jsBridgeProvider);
        cryptoProvider = TwidCrypto_Factory.create(cryptoInjector);
        // cryptoProvider must already be assigned here because the browser client injector takes
        // it.
        MembersInjector<TwidBrowserClient> browserClientInjector = TwidBrowserClientMembersInjector.create(urlProvider, userAgentProvider, handlerProvider, signerProvider, bridgeProvider, validatorProvider, jsBridgeProvider, cryptoProvider);
        browserClientProvider = TwidBrowserClientFactory.create(browserClientInjector);
        MembersInjector<ClientHandler> clientInjector = ClientHandler_MembersInjector.create(signerProvider, jsBridgeProvider);
        Provider<ClientHandler> clientProvider = ClientHandler_Factory.create(clientInjector);
    }

    // The same ClientStore on every call, built from SystemInfo on first use.
    @Override
    public final ClientStore getHandler() {
        return this.handlerProvider.get();
    }

    @Override
    public final CertDatabase getDetector() {
        return this.certificateServiceProvider.get();
    }

    @Override
    public final CryptoService getDeviceInfo() {
        return this.deviceInfoProvider.get();
    }

    @Override
    public final AttrCipher getSettings() {
        return this.settingsProvider.get();
    }

    // A new TwidBrowserClient on each call, unlike the shared objects returned by getHandler,
    // getDetector, getDeviceInfo and getSettings.
    @Override
    public final TwidBrowserClient getBrowserClient() {
        return browserClientProvider.get();
    }

    // A new TwidCrypto on each call.
    @Override
    public final TwidCrypto getCrypto() {
        return this.cryptoProvider.get();
    }

    // Module fields are package-visible and have no setters. TwidCore assigns them directly and
    // fills any left null with default modules.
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
