// Stand-in for the Mono runtime's MonoPackageManager (Xamarin.Android), not available here.
// It keeps the application context that the runtime would load the managed assemblies with.
package mono;

import android.content.Context;

public final class MonoPackageManager {
    private static Context context;

    private MonoPackageManager() {
    }

    public static synchronized void setContext(Context value) {
        context = value;
    }

    public static synchronized Context getContext() {
        return context;
    }
}
