/*
 * Copies every value of a PluginInfo once, in the constructor, into final fields. Later reads
 * return that snapshot even if the source would answer differently by then.
 */
package net.brataro.atlassian.dry.api;

/**
 * Serializable snapshot of a PluginInfo, e.g. for REST responses.
 */
public class PluginInfoDTO {

    private final String pluginGroupId;
    private final String pluginArtifactId;
    private final String pluginFamilyKey;
    private final String pluginProjectKey;
    private final String pluginVersion;

    public PluginInfoDTO(PluginInfo pluginInfo) {
        this.pluginGroupId = pluginInfo.getPluginGroupId();
        this.pluginArtifactId = pluginInfo.getPluginArtifactId();
        this.pluginFamilyKey = pluginInfo.getPluginFamilyKey();
        this.pluginProjectKey = pluginInfo.getPluginProjectKey();
        // The version is read here only once; with AbstractPluginInfoImpl it is null when the
        // plug-in is not installed, and the snapshot keeps that null.
        this.pluginVersion = pluginInfo.getPluginVersion();
    }

    public String getPluginGroupId() {
        return pluginGroupId;
    }

    public String getPluginArtifactId() {
        return pluginArtifactId;
    }

    public String getPluginFamilyKey() {
        return pluginFamilyKey;
    }

    public String getPluginProjectKey() {
        return pluginProjectKey;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }
}
