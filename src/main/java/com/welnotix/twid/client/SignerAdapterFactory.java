/*
 * Dagger factory that builds a SignerAdapter from a CertDatabase provider.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.welnotix.twid.db.CertDatabase;

public final class SignerAdapterFactory
        implements Factory<SignerAdapter> {
    private static final boolean $assertionsDisabled;
    private final Provider<CertDatabase> provider;

    static {
        // Set to true, so the constructor's null check short-circuits and any provider is stored,
        // null included.
        $assertionsDisabled = true;
    }

    private SignerAdapterFactory(Provider<CertDatabase> provider2) {
        if ($assertionsDisabled || provider2 != null) {
            this.provider = provider2;
            return;
        }
        throw new AssertionError();
    }

    public static Factory<SignerAdapter> create(Provider<CertDatabase> provider2) {
        return new SignerAdapterFactory(provider2);
    }

    @Override // javax.inject.Provider
    public final SignerAdapter get() {
        return new SignerAdapter(this.provider.get());
    }
}
