/*
 * Registers the Spring beans the add-on needs only inside Bamboo; @Conditional(BambooOnly.class)
 * skips the whole class on other hosts. Host services are imported from OSGi. The add-on's own
 * objects are built with constructors whose parameters Spring fills with other beans by type.
 * Several of those parameters are declared only in SpringJavaConfig, including
 * ApplicationProperties, I18nResolver, PluginAccessor, LicenseHandler and PluginSettingsFactory,
 * so this class relies on that configuration being loaded as well. Spring creates beans in
 * dependency order, not method order: pluginInfo before featureFlags, which comes before
 * staticComponentAccessor.
 */
package net.brataro.atlassian.aaws.bamboo.config;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.logger.ErrorUpdateHandler;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.osgi.javaconfig.conditions.product.BambooOnly;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;

import net.brataro.atlassian.aaws.ao.ActionRepository;
import net.brataro.atlassian.aaws.ao.ActionRepositoryImpl;
import net.brataro.atlassian.aaws.bamboo.JsonShapeCreatorBamboo;
import net.brataro.atlassian.aaws.dry.AawsFeatureFlags;
import net.brataro.atlassian.aaws.dry.AawsPluginInfo;
import net.brataro.atlassian.aaws.dry.StaticComponentAccessor;
import net.brataro.atlassian.dry.api.FeatureFlags;
import net.brataro.atlassian.dry.api.PluginInfo;
import net.brataro.atlassian.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.dry.ifaws.AWSConnectorServiceAccessorImpl;
import net.brataro.atlassian.dry.ifaws.IdentityFederationAWSUtils;
import net.brataro.atlassian.dry.licensing.LicenseCheck;
import net.brataro.atlassian.dry.licensing.PluginDetector;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Spring Java Configuration for when the add-on is running in Bamboo.
 * 
 */

@Configuration
@Conditional(BambooOnly.class)
public class SpringJavaConfigBambooOnly {

    /**
     * Imports the host's ActiveObjects service; actionRepository below receives it as its ao
     * parameter.
     */
    @Bean
    public ActiveObjects ao() {
        return OsgiServices.importOsgiService( ActiveObjects.class );
    }

    /**
     * This import, like customVariableContext, errorUpdateHandler, loginUriProvider and
     * userManager, appears only in this Bamboo configuration and not in SpringJavaConfig.
     */
    @Bean
    public BambooAuthenticationContext bambooAuthenticationContext() {
        return OsgiServices.importOsgiService( BambooAuthenticationContext.class );
    }

    @Bean
    public CustomVariableContext customVariableContext() {
        return OsgiServices.importOsgiService( CustomVariableContext.class );
    }

    @Bean
    public ErrorUpdateHandler errorUpdateHandler() {
        return OsgiServices.importOsgiService( ErrorUpdateHandler.class );
    }

    @Bean
    public HostLicenseInformation hostLicenseInformation() {
        return OsgiServices.importOsgiService( HostLicenseInformation.class );
    }

    @Bean
    public LoginUriProvider loginUriProvider() {
        return OsgiServices.importOsgiService( LoginUriProvider.class );
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager() {
        return OsgiServices.importOsgiService( PluginLicenseManager.class );
    }

    @Bean
    public TemplateRenderer templateRenderer() {
        return OsgiServices.importOsgiService( TemplateRenderer.class );
    }

    @Bean
    public UserManager userManager() {
        return OsgiServices.importOsgiService( UserManager.class );
    }

    /**
     * Wraps the imported ActiveObjects bean in the repository implementation.
     */
    @Bean
    public ActionRepository actionRepository( ActiveObjects ao ) {
        return new ActionRepositoryImpl( ao );
    }
    
    /**
     * Spring supplies its own ApplicationContext for this parameter, so the accessor receives the
     * whole bean container rather than a single bean.
     */
    @Bean
    public AWSConnectorServiceAccessor awsConnectorServiceAccessor(ApplicationContext applicationContext) {
        return new AWSConnectorServiceAccessorImpl(applicationContext);
    }

    /**
     * Built with no arguments, so it does not wait on any other bean during startup.
     */
    @Bean
    public JsonShapeCreatorBamboo jsonShapeCreatorBamboo() {
        return new JsonShapeCreatorBamboo();
    }

    /**
     * Needs pluginInfo, so pluginInfo is always created first; staticComponentAccessor in turn
     * waits for this bean.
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
     * Declared above pluginDetector yet depends on it; because Spring resolves parameters by type,
     * the order of the methods here has no effect.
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
     * Constructing AawsPluginInfo runs its static properties read on first use, so a missing or
     * unreadable properties file aborts context startup at this bean.
     */
    @Bean
    public PluginInfo pluginInfo(ApplicationProperties applicationProperties,
                                 PluginAccessor pluginAccessor,
                                 HostLicenseInformation hostLicenseInformation,
                                 LicenseHandler licenseHandler) {
      return new AawsPluginInfo(applicationProperties, pluginAccessor, hostLicenseInformation, licenseHandler);
    }
    
    /**
     * Hands the feature flags bean to StaticComponentAccessor; this is the last link in the
     * pluginInfo, featureFlags chain.
     */
    @Bean
    public StaticComponentAccessor staticComponentAccessor(FeatureFlags featureFlags) {
      return new StaticComponentAccessor(featureFlags);
    }
}
