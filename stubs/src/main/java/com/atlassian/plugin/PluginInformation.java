// Stand-in for the Atlassian plugin framework API (not published on Maven Central): the
// <plugin-info> of a plug-in descriptor.
package com.atlassian.plugin;

public class PluginInformation {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
