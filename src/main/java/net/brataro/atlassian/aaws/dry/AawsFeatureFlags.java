/*
 * Feature flag store for this add-on: it inherits all its behaviour from DefaultFeatureFlagsImpl
 * and only adds key names.
 */
package net.brataro.atlassian.aaws.dry;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brataro.atlassian.dry.api.DefaultFeatureFlagsImpl;
import net.brataro.atlassian.dry.api.FeatureFlags;
import net.brataro.atlassian.dry.api.PluginInfo;

/**
 * Plugin-specific subclass of DRY's DefaultFeatureFlagsImpl to provide for plugin-specific feature flags.
 */
public class AawsFeatureFlags extends DefaultFeatureFlagsImpl implements FeatureFlags {

    /**
     * Key strings for the China partition and GovCloud flags; this class only defines them and
     * never reads them.
     */
    public static final String FEATURE_KEY_ENABLE_CHINA_PARTITION = "enableChinaPartition";
    public static final String FEATURE_KEY_ENABLE_GOV_CLOUD = "enableGovCloud";

    public AawsFeatureFlags( PluginSettingsFactory pluginSettingsFactory, PluginInfo pluginInfo ) {
        super( pluginSettingsFactory, pluginInfo );
    }
}
