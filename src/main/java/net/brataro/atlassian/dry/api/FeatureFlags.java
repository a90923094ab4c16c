package net.brataro.atlassian.dry.api;

/**
 * Named on/off switches of a plug-in, kept across restarts.
 */
public interface FeatureFlags {

    /**
     * A flag never enabled reads false in DefaultFeatureFlagsImpl.
     */
    boolean isFeatureEnabled(String featureKey);

    void enableFeature(String featureKey);

    void disableFeature(String featureKey);
}
