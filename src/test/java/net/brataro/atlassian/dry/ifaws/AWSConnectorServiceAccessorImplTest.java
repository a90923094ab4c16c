package net.brataro.atlassian.dry.ifaws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.springframework.context.support.GenericApplicationContext;

import stubs.ifaws.StandInConnectorService;

/** The connector service is looked up in OSGi, through the plug-in's bundleContext bean, until the connector app registers it. */
class AWSConnectorServiceAccessorImplTest {

    @Test
    void lookupsBeforeTheServiceIsRegisteredLeaveNoListenerBehindAndALaterLookupFindsIt(@TempDir Path dir) throws Exception {
        // Storage is cleaned on first init so Felix starts without cached bundle state.
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, dir.resolve("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        try {
            BundleContext felixContext = felix.getBundleContext();
            AtomicInteger listeners = new AtomicInteger();
            BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BundleContext.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("addServiceListener")) {
                            listeners.incrementAndGet();
                        } else if (method.getName().equals("removeServiceListener")) {
                            listeners.decrementAndGet();
                        }
                        try {
                            return method.invoke(felixContext, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper so callers see the exception Felix
                            // itself threw.
                            throw e.getCause();
                        }
                    });
            GenericApplicationContext spring = new GenericApplicationContext();
            // Registered as a ready singleton under the name the accessor's lookup goes through;
            // refresh must follow before the context is used.
            spring.getBeanFactory().registerSingleton("bundleContext", bundleContext);
            spring.refresh();
            AWSConnectorServiceAccessorImpl accessor = new AWSConnectorServiceAccessorImpl(spring);

            for (int i = 0; i < 3; i++) {
                assertNull(accessor.getAWSConnectorService());
            }
            // Adds and removes must net to zero, so each lookup that opened a listener also closed
            // it.
            assertEquals(0, listeners.get(), "service listeners still open");

            StandInConnectorService connectors = new StandInConnectorService(Files.writeString(dir.resolve("connectors.json"), "[]"));
            // Registered straight on Felix's context, not through the proxy, so the listener count
            // is untouched; the name is the AWSConnectorService2 class name and there are no
            // properties.
            felixContext.registerService(AWSConnectorService2.class.getName(), connectors, null);
            // assertSame requires the registered object itself, not a copy or wrapper.
            assertSame(connectors, accessor.getAWSConnectorService());
            spring.close();
        } finally {
            felix.stop();
            // Waits at most 10,000 ms for the framework to finish stopping.
            felix.waitForStop(10_000);
        }
    }
}
