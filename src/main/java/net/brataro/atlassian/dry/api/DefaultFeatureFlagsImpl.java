/*
 * Stores feature flags as strings in the host's global plugin settings: enabling writes "true",
 * disabling removes the entry, and reading parses whatever is stored. Each call fetches a fresh
 * global settings object, so nothing is cached between calls beyond the two injected services.
 */
package net.brataro.atlassian.dry.api;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * Keeps each flag in the global plugin settings under "[plugin key].feature.[flag]"; a flag that
 * was never set is disabled.
 */
public class DefaultFeatureFlagsImpl implements FeatureFlags {

    private final PluginSettingsFactory pluginSettingsFactory;
    private final PluginInfo pluginInfo;

    public DefaultFeatureFlagsImpl(PluginSettingsFactory pluginSettingsFactory, PluginInfo pluginInfo) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginInfo = pluginInfo;
    }

    @Override
    public boolean isFeatureEnabled(String featureKey) {
        // A missing entry comes back as null, which String.valueOf turns into "null" and
        // parseBoolean into false; any stored text other than "true" in any letter case also reads
        // as disabled.
        return Boolean.parseBoolean(String.valueOf(getSettings().get(createSettingsKey(featureKey))));
    }

    @Override
    public void enableFeature(String featureKey) {
        getSettings().put(createSettingsKey(featureKey), Boolean.TRUE.toString());
    }

    @Override
    public void disableFeature(String featureKey) {
        getSettings().remove(createSettingsKey(featureKey));
    }

    private PluginSettings getSettings() {
        return pluginSettingsFactory.createGlobalSettings();
    }

    private String createSettingsKey(String featureKey) {
        return pluginInfo.getPluginGroupId() + "." + pluginInfo.getPluginArtifactId() + ".feature." + featureKey;
    }
}
