package net.brataro.atlassian.dry.api;

/**
 * Identity and version of a plug-in.
 */
public interface PluginInfo {

    String getPluginGroupId();

    String getPluginArtifactId();

    String getPluginFamilyKey();

    String getPluginProjectKey();

    /**
     * May be null, as AbstractPluginInfoImpl answers for an uninstalled plug-in.
     */
    String getPluginVersion();
}
