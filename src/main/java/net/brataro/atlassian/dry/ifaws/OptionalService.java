package net.brataro.atlassian.dry.ifaws;

import com.google.common.base.Preconditions;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Abstract class for referencing OSGi components that may not be available. In other words, if no OSGi component
 * with the supplied interface is found, subclasses must handle the case that no component is returned when
 * getService() is called.
 *
 */
public abstract class OptionalService<T> implements InitializingBean, DisposableBean {
    /**
     * Subclasses get null from getService() whenever no matching component is registered.
     */
    private final Class<T> type;
    private final ServiceTracker tracker;

    public OptionalService(BundleContext bundleContext, Class<T> type) {
        this.type = Preconditions.checkNotNull(type, "type");
        // The tracker matches services by interface name, and the null customizer keeps the
        // default tracking behaviour.
        tracker = new ServiceTracker(bundleContext, type.getName(), null);
    }

    /**
     * Retrieves the tracked OSGi component.
     *
     * @return the OSGi component with the supplied interface, or null if none is available
     */
    protected final T getService() {
        // Returns null until afterPropertiesSet has opened the tracker.
        return type.cast(tracker.getService());
    }

    public void afterPropertiesSet() throws Exception {
        tracker.open();
    }

    public final void destroy() {
        tracker.close();
    }
}
