/*
 * Dagger factory that builds a TwcaCryptoService from the Context supplied by its provider. Each
 * get() creates a new instance, which loads the TWCA library and sets the default hash type.
 */
package com.welnotix.twid.keystore;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TwcaCryptoServiceFactory implements Factory<TwcaCryptoService> {
    private final Provider<Context> contextProvider;

    private TwcaCryptoServiceFactory(Provider<Context> contextProvider) {
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public final TwcaCryptoService get() {
        return new TwcaCryptoService(contextProvider.get());
    }

    public static Factory<TwcaCryptoService> create(Provider<Context> contextProvider) {
        return new TwcaCryptoServiceFactory(contextProvider);
    }
}
