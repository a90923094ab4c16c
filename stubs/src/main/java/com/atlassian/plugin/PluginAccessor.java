// Stand-in for the Atlassian plugin framework API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
}
