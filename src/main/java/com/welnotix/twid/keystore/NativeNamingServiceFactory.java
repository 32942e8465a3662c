/*
 * Stateless Dagger factory. create() always returns the one shared INSTANCE, while each get()
 * constructs a new NativeNamingService, which repeats the library-load check.
 */
package com.welnotix.twid.keystore;

import dagger.internal.Factory;

public final class NativeNamingServiceFactory implements Factory<NativeNamingService> {

    private static final NativeNamingServiceFactory INSTANCE =
            new NativeNamingServiceFactory();

    @Override
    public final NativeNamingService get() {
        return new NativeNamingService();
    }

    public static Factory<NativeNamingService> create() {
        return INSTANCE;
    }
}
