/*
 * Looks up the AWSConnectorService2 OSGi service through the OptionalService base class, whose
 * tracker has to be opened before get is called.
 */
package net.brataro.atlassian.dry.ifaws;

import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

import org.osgi.framework.BundleContext;

public class AWSConnectorServiceFactory extends OptionalService<AWSConnectorService2> {

    public AWSConnectorServiceFactory(final BundleContext bundleContext) {
        super(bundleContext, AWSConnectorService2.class);
    }

    /**
     * Returns null when the tracker holds no such service.
     */
    public AWSConnectorService2 get() {
        final AWSConnectorService2 awsConnectorService2 = getService();
        return awsConnectorService2;
    }
}
