package net.brataro.atlassian.dry.ifaws;

import com.google.common.base.Preconditions;

import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class AWSConnectorServiceAccessorImpl implements AWSConnectorServiceAccessor {

    private static final Logger log = LoggerFactory.getLogger(AWSConnectorServiceAccessorImpl.class);

    private final ApplicationContext applicationContext;
    private AWSConnectorService2 awsConnectorService2;

    public AWSConnectorServiceAccessorImpl(final ApplicationContext applicationContext) {
        this.applicationContext = Preconditions.checkNotNull(applicationContext, "applicationContext");
    }

    @Override
    public synchronized AWSConnectorService2 getAWSConnectorService() {
        // A null result is not cached as final, so each call after a failed lookup tries again
        // until a service is found.
        if (awsConnectorService2 == null) {
            initAWSConnectorService();
        }
        return awsConnectorService2;
    }

    private void initAWSConnectorService() {
        try {
            final Class<?> awsConnectorServiceFactoryClass = getAWSConnectorServiceFactoryClass();
            if (awsConnectorServiceFactoryClass != null) {
                // The bean factory builds the factory with constructor autowiring, so its
                // BundleContext is injected; createBean also runs afterPropertiesSet, which opens
                // the tracker before get() is called. Without a service the tracker is closed again,
                // and the next call opens a new one.
                AWSConnectorServiceFactory awsConnectorServiceFactory = (AWSConnectorServiceFactory) applicationContext.getAutowireCapableBeanFactory()
                        .createBean(awsConnectorServiceFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                awsConnectorService2 = awsConnectorServiceFactory.get();
                if (awsConnectorService2 == null) {
                    awsConnectorServiceFactory.destroy();
                }
            }
        }
        catch (final Exception e) {
            // Any failure leaves the field null, so getAWSConnectorService returns null rather
            // than throwing.
            log.debug("Could not initialize AWSConnectorService", e);
        }
    }

    /**
     * Returns null when the connector API is not on the class path, so the factory class is never
     * loaded in that case.
     */
    private Class<?> getAWSConnectorServiceFactoryClass() {
        try {
            // Test for existence of the AWSConnectorService without importing it into this class!
            getClass().getClassLoader().loadClass("net.brataro.atlassian.ifaws.api.AWSConnectorService");
            // NB: AWSConnectorServiceFactory depends on the IFAWS API, so it is only loaded once the
            // previous test succeeds!
            return getClass().getClassLoader().loadClass("net.brataro.atlassian.dry.ifaws.AWSConnectorServiceFactory");
        }
        catch (final Exception e) {
            // Reached whenever the connector API is absent, which is an expected setup rather than
            // an error.
            log.info("The necessary AWSConnectorService class is unavailable.");

        }
        return null;
    }
}
