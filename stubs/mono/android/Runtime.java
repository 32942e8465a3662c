// Stand-in for the Mono runtime's Java side (Xamarin.Android), which is not available here.
// It records each managed type that a Java peer registers; no managed code runs.
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Runtime {
    private static final Map<String, Class<?>> TYPES = new LinkedHashMap<>();
    private static final Map<String, String> METHODS = new LinkedHashMap<>();

    private Runtime() {
    }

    public static synchronized void register(String managedType, Class<?> javaType, String methods) {
        TYPES.put(managedType, javaType);
        METHODS.put(managedType, methods);
    }

    public static synchronized Class<?> getRegisteredType(String managedType) {
        return TYPES.get(managedType);
    }

    public static synchronized String getRegisteredMethods(String managedType) {
        return METHODS.get(managedType);
    }
}
