/*
 * Dagger module that also binds ClientStore to SystemInfo.
 */
package com.welnotix.twid.component;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Holds the Context the component is built with.
 */
@Module
public class TwidModule {
    final Context context;

    public TwidModule(Context context) {
        this.context = context;
    }

    @Provides @Singleton
    ClientStore provideClientStore(SystemInfo systemInfo) {
        // The argument is returned unchanged, so ClientStore resolves to the injected SystemInfo
        // object.
        return systemInfo;
    }
}
