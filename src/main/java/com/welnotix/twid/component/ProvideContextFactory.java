/*
 * Supplies the Android Context held in TwidModule's context field. SystemInfo, the device
 * identity, the database helper and other objects in the component are built on this Context.
 */
package com.welnotix.twid.component;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ProvideContextFactory implements Factory {

    private static final boolean assertionsOff = true;
    private final TwidModule module;

    private ProvideContextFactory(TwidModule module) {
        if (!assertionsOff && module == null) {
            throw new AssertionError();
        } else {
            this.module = module;
            return;
        }
    }

    public static Factory<Context> create(TwidModule module) {
        return new ProvideContextFactory(module);
    }

    @Override
    public final Context get() {
        // Reads the field on each get(); a null context fails here with a NullPointerException.
        return Preconditions.checkNotNull(module.context, "Cannot return null from a non-@Nullable @Provides method");
    }
}
