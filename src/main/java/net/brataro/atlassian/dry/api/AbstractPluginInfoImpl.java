/*
 * Base for a plug-in's PluginInfo that keeps the host services subclasses may need and looks the
 * version up in the host's plug-in registry. The lookup key is the subclass's group id and
 * artifact id joined by a dot, so both getters must return the values the installed plug-in is
 * registered under for a version to be found.
 */
package net.brataro.atlassian.dry.api;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.HostLicenseInformation;

/**
 * Subclasses name the plug-in; its version is read from the installed plug-in "[groupId].[artifactId]".
 */
public abstract class AbstractPluginInfoImpl implements PluginInfo {

    protected final ApplicationProperties applicationProperties;
    protected final PluginAccessor pluginAccessor;
    protected final HostLicenseInformation hostLicenseInformation;
    protected final LicenseHandler licenseHandler;

    public AbstractPluginInfoImpl(ApplicationProperties applicationProperties, PluginAccessor pluginAccessor,
            HostLicenseInformation hostLicenseInformation, LicenseHandler licenseHandler) {
        this.applicationProperties = applicationProperties;
        this.pluginAccessor = pluginAccessor;
        this.hostLicenseInformation = hostLicenseInformation;
        this.licenseHandler = licenseHandler;
    }

    /**
     * Null when the plug-in is not installed.
     */
    @Override
    public String getPluginVersion() {
        // getPlugin gives null for a key no installed plug-in has, and the next line turns that
        // into a null version instead of an exception.
        Plugin plugin = pluginAccessor.getPlugin(getPluginGroupId() + "." + getPluginArtifactId());
        return null == plugin ? null : plugin.getPluginInformation().getVersion();
    }
}
