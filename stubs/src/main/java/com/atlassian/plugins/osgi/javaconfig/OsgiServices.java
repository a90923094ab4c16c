// Stand-in for Atlassian's OSGi Java config helper (not published on Maven Central): asks the
// stand-in host's service registry for the service, as the real helper asks OSGi.
package com.atlassian.plugins.osgi.javaconfig;

import stubs.host.HostServices;

public final class OsgiServices {
    private OsgiServices() {
    }

    /**
     * Returns the service itself, where the real helper returns a Spring FactoryBean for it.
     */
    public static <T> T importOsgiService(Class<T> serviceType) {
        return HostServices.get(serviceType);
    }
}
