// Part of the stand-in Bamboo host: the registry of host services that OsgiServices.importOsgiService
// asks, filled by the host before the plug-in's Spring context starts.
package stubs.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostServices {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private HostServices() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T get(Class<T> type) {
        Object service = SERVICES.get(type);
        if (null == service) {
            throw new IllegalStateException("No host service registered for " + type.getName());
        }
        return type.cast(service);
    }
}
