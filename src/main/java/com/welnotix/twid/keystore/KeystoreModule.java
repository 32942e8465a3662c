package com.welnotix.twid.keystore;

import dagger.Module;

/**
 * Binds KeyProvider, AttrCipher and CryptoService to DeviceIdentity, NativeNamingService and
 * TwcaCryptoService (see the factories beside it).
 */
@Module
public class KeystoreModule {
}
