/*
 * Creates SystemInfo objects from the Context provider. Each get() builds a new one, repeating the
 * package and resource reads, and only the DoubleCheck wrapper in DaggerTwidComponent turns this
 * into one shared instance.
 */
package com.welnotix.twid.component;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class SystemInfoFactory implements Factory {

    private static final boolean assertionsOff = true;
    private final Provider<Context> provider;

    private SystemInfoFactory(Provider<Context> provider) {
        if (!assertionsOff && provider == null) {
            throw new AssertionError();
        } else {
            this.provider = provider;
            return;
        }
    }

    public static Factory<SystemInfo> create(Provider<Context> provider) {
        return new SystemInfoFactory(provider);
    }

    @Override
    public final SystemInfo get() {
        return new SystemInfo(provider.get());
    }
}
