/*
 * Keeps the host's plug-in accessor and application properties, handed in through the constructor;
 * LicenseCheck takes one as a constructor argument.
 */
package net.brataro.atlassian.dry.licensing;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;

/**
 * Holds the host services needed to look at installed plug-ins.
 */
public class PluginDetector {

    private final PluginAccessor pluginAccessor;
    private final ApplicationProperties applicationProperties;

    public PluginDetector(PluginAccessor pluginAccessor, ApplicationProperties applicationProperties) {
        this.pluginAccessor = pluginAccessor;
        this.applicationProperties = applicationProperties;
    }
}
