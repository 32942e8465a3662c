/*
 * Dagger factory that creates a TwidBrowserClient with its no-argument constructor and then fills
 * its fields through the supplied MembersInjector.
 */
package com.welnotix.twid.client;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class TwidBrowserClientFactory
        implements Factory<TwidBrowserClient> {
    private static final boolean $assertionsDisabled;
    private final MembersInjector<TwidBrowserClient> injector;

    static {
        // Always true, so the constructor stores the injector without the null check taking
        // effect.
        $assertionsDisabled = true;
    }

    private TwidBrowserClientFactory(MembersInjector<TwidBrowserClient> membersInjector) {
        if ($assertionsDisabled || membersInjector != null) {
            this.injector = membersInjector;
            return;
        }
        throw new AssertionError();
    }

    public static Factory<TwidBrowserClient> create(MembersInjector<TwidBrowserClient> membersInjector) {
        return new TwidBrowserClientFactory(membersInjector);
    }

    @Override // javax.inject.Provider
    public final TwidBrowserClient get() {
        // Construction and injection happen in this one call, so the returned client already has
        // every injected field set.
        return (TwidBrowserClient) MembersInjectors.injectMembers(this.injector, new TwidBrowserClient());
    }
}
