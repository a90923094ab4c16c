/*
 * Registers the Spring beans used on every host product; the class has no @Conditional guard. Host
 * services are imported from OSGi, and the add-on objects are built from them, with Spring
 * matching constructor parameters to beans by type. Unlike SpringJavaConfigBambooOnly, it declares
 * ApplicationProperties, I18nResolver, LicenseHandler, PluginAccessor, PluginSettingsFactory,
 * TransactionTemplate and ConfigurationServlet, and the Bamboo beans depend on several of these.
 * Dependencies run pluginInfo, featureFlags, staticComponentAccessor and pluginDetector,
 * licenseCheck, configurationServlet, and Spring builds them in that order whatever the method
 * order.
 */
package net.brataro.atlassian.aaws.config;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;

import net.brataro.atlassian.aaws.ao.ActionRepository;
import net.brataro.atlassian.aaws.ao.ActionRepositoryImpl;
import net.brataro.atlassian.aaws.dry.AawsFeatureFlags;
import net.brataro.atlassian.aaws.dry.AawsPluginInfo;
import net.brataro.atlassian.aaws.dry.StaticComponentAccessor;
import net.brataro.atlassian.aaws.ui.ConfigurationServlet;
import net.brataro.atlassian.dry.api.FeatureFlags;
import net.brataro.atlassian.dry.api.PluginInfo;
import net.brataro.atlassian.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.dry.ifaws.AWSConnectorServiceAccessorImpl;
import net.brataro.atlassian.dry.ifaws.IdentityFederationAWSUtils;
import net.brataro.atlassian.dry.licensing.LicenseCheck;
import net.brataro.atlassian.dry.licensing.PluginDetector;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring Java Configuration that applies regardless of the host product.
 * 
 */

@Configuration
public class SpringJavaConfig {

    @Bean
    public ActiveObjects ao() {
        // Source of the ActiveObjects service that actionRepository wraps.
        return OsgiServices.importOsgiService( ActiveObjects.class );
    }
    
    @Bean
    public ApplicationProperties applicationProperties() {
        // ApplicationProperties feeds pluginDetector, licenseCheck and pluginInfo.
        return OsgiServices.importOsgiService( ApplicationProperties.class );
    }
    
    /**
     * Passed on to pluginInfo as its host license source.
     */
    @Bean
    public HostLicenseInformation hostLicenseInformation() {
        return OsgiServices.importOsgiService( HostLicenseInformation.class );
    }

    /**
     * The bean is named i18n and is injected into configurationServlet, identityFederationAWSUtils
     * and licenseCheck.
     */
    @Bean
    public I18nResolver i18n() {
        return OsgiServices.importOsgiService( I18nResolver.class );
    }

    /**
     * LicenseHandler is consumed in this class only by pluginInfo.
     */
    @Bean
    public LicenseHandler licenseHandler() {
        return OsgiServices.importOsgiService( LicenseHandler.class );
    }
    
    /**
     * PluginAccessor is shared by pluginDetector and pluginInfo.
     */
    @Bean
    public PluginAccessor pluginAccessor() {
        return OsgiServices.importOsgiService( PluginAccessor.class );
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager() {
        return OsgiServices.importOsgiService( PluginLicenseManager.class );
    }
    
    /**
     * Needed by featureFlags; without this import AawsFeatureFlags cannot be constructed.
     */
    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        return OsgiServices.importOsgiService( PluginSettingsFactory.class );
    }
    
    @Bean
    public TemplateRenderer templateRenderer() {
        return OsgiServices.importOsgiService( TemplateRenderer.class );
    }

    @Bean
    public TransactionTemplate transactionTemplate() {
        return OsgiServices.importOsgiService( TransactionTemplate.class );
    }
    
    @Bean
    public ActionRepository actionRepository( ActiveObjects ao ) {
        return new ActionRepositoryImpl( ao );
    }
    
    /**
     * Spring injects its own context here, giving the accessor the full bean container.
     */
    @Bean
    public AWSConnectorServiceAccessor awsConnectorServiceAccessor(ApplicationContext applicationContext) {
        return new AWSConnectorServiceAccessorImpl(applicationContext);
    }

    /**
     * The servlet gets license checking, template rendering, messages, AWS connector access and
     * feature flags through its constructor, so all five beans must exist before it is built.
     */
    @Bean
    public ConfigurationServlet configurationServlet(LicenseCheck licenseCheck, TemplateRenderer templateRenderer, I18nResolver i18n, AWSConnectorServiceAccessor awsConnectorServiceAccessor, FeatureFlags featureFlags) {
        return new ConfigurationServlet(licenseCheck, templateRenderer, i18n, awsConnectorServiceAccessor, featureFlags);
    }
    
    /**
     * Depends on pluginInfo; the chain pluginInfo, featureFlags, staticComponentAccessor fixes the
     * creation order.
     */
    @Bean
    public FeatureFlags featureFlags( PluginSettingsFactory pluginSettingsFactory, PluginInfo pluginInfo ) {
        return new AawsFeatureFlags(pluginSettingsFactory, pluginInfo);
    }
    
    @Bean
    public IdentityFederationAWSUtils identityFederationAWSUtils(AWSConnectorServiceAccessor awsConnectorServiceAccessor, I18nResolver i18n) {
      return new IdentityFederationAWSUtils(awsConnectorServiceAccessor, i18n);
    }
    
    /**
     * Requires pluginDetector, declared below; resolution by type makes the order of the methods
     * irrelevant.
     */
    @Bean
    public LicenseCheck licenseCheck(PluginLicenseManager pluginLicenseManager,
                                     PluginInfo pluginInfo,
                                     ApplicationProperties applicationProperties,
                                     I18nResolver i18n,
                                     PluginDetector pluginDetector) {
      return new LicenseCheck(pluginLicenseManager, pluginInfo, applicationProperties, i18n, pluginDetector);
    }
    
    @Bean
    public PluginDetector pluginDetector(PluginAccessor pluginAccessor, ApplicationProperties applicationProperties) {
      return new PluginDetector(pluginAccessor, applicationProperties);
    }

    /**
     * Loading AawsPluginInfo triggers its static properties read, so a failure there aborts
     * context startup at this bean.
     */
    @Bean
    public PluginInfo pluginInfo(ApplicationProperties applicationProperties,
                                 PluginAccessor pluginAccessor,
                                 HostLicenseInformation hostLicenseInformation,
                                 LicenseHandler licenseHandler) {
      return new AawsPluginInfo(applicationProperties, pluginAccessor, hostLicenseInformation, licenseHandler);
    }

    /**
     * Wraps featureFlags, the last bean in the pluginInfo chain.
     */
    @Bean
    public StaticComponentAccessor staticComponentAccessor(FeatureFlags featureFlags) {
      return new StaticComponentAccessor(featureFlags);
    }
}
