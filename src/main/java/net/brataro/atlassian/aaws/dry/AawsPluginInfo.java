/*
 * Supplies plugin identity to the inherited PluginInfo logic. The group and artifact IDs come from
 * a properties file on the class path, while the family and project keys are fixed constants. The
 * static block runs once, when the class is first loaded, so every instance and every static
 * reader sees the same values.
 */
package net.brataro.atlassian.aaws.dry;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.HostLicenseInformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.brataro.atlassian.dry.api.AbstractPluginInfoImpl;
import net.brataro.atlassian.dry.api.PluginInfo;

/**
 * Information about the plugin; group and artifact IDs are read from the bundled properties file.
 */

public class AawsPluginInfo extends AbstractPluginInfoImpl implements PluginInfo {
    
    private static final String PLUGIN_FAMILY_KEY = "automation-with-aws";
    private static final String PLUGIN_PROJECT_KEY = "AAWS";
    
    public static final String PLUGIN_GROUP_ID;
    public static final String PLUGIN_ARTIFACT_ID;
    public static final String RELATIVE_PATH_TO_IFAWS_CONNECTOR_OVERVIEW = "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector";
    public static final String AAWS_STATIC_RESOURCE_PATH = "/download/resources/net.brataro.atlassian.bamboo.automation-with-aws-bamboo/aaws-resources";
    
    public static final String PLUGIN_KEY;

    static {
        // Looked up through this class's loader, so the file must sit at the root of the plugin's
        // own class path.
        String propertiesFilename = "automation-with-aws.properties";
        
        Properties properties = new Properties();
        ClassLoader loader = AawsPluginInfo.class.getClassLoader();

        try ( InputStream stream = loader.getResourceAsStream( propertiesFilename ) ) {
            // If the resource is absent, getResourceAsStream returns null and Properties.load
            // fails with a NullPointerException rather than an IOException.
            properties.load( stream );
            // A missing key yields null here, and the concatenation below then produces
            // "null.null".
            PLUGIN_GROUP_ID = properties.getProperty( "plugin.groupId" );
            PLUGIN_ARTIFACT_ID = properties.getProperty( "plugin.artifactId" );
        } catch( IOException e ) {
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError on
            // first use of the class; throwing also leaves the final fields definitely assigned on
            // every path that completes.
            throw new RuntimeException( "Unable to read '" + propertiesFilename + "'!" );
        }
        
        //Atlassian plugin key format:
        // [groupId].[artifactId]
        PLUGIN_KEY = PLUGIN_GROUP_ID + "." + PLUGIN_ARTIFACT_ID;
    }

    public AawsPluginInfo( ApplicationProperties applicationProperties, PluginAccessor pluginAccessor, HostLicenseInformation upmHostLicenseInformation, LicenseHandler licenseHandler ) {
        super( applicationProperties, pluginAccessor, upmHostLicenseInformation, licenseHandler );
    }

    @Override
    public String getPluginArtifactId() {
        return PLUGIN_ARTIFACT_ID;
    }

    @Override
    public String getPluginGroupId() {
        return PLUGIN_GROUP_ID;
    }

    @Override
    public String getPluginFamilyKey() {
        return PLUGIN_FAMILY_KEY;
    }

    @Override
    public String getPluginProjectKey() {
        return PLUGIN_PROJECT_KEY;
    }
}
