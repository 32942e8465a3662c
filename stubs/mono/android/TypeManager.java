// Stand-in for the Mono runtime's TypeManager (Xamarin.Android), which is not available here.
// It records the managed peer each Java object asks for; no managed object is created.
package mono.android;

import java.util.Map;
import java.util.WeakHashMap;

public final class TypeManager {
    private static final Map<Object, String> ACTIVATED = new WeakHashMap<>();

    private TypeManager() {
    }

    public static synchronized void Activate(String typeName, String signature, Object instance, Object[] args) {
        ACTIVATED.put(instance, typeName + "(" + signature + ")");
    }

    public static synchronized String getActivation(Object instance) {
        return ACTIVATED.get(instance);
    }
}
