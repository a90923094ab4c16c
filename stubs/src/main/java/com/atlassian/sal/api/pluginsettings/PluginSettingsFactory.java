// Stand-in for Atlassian SAL's API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
