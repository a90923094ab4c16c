/*
 * Exposes a FeatureFlags instance through a static getter that reads null until an instance is
 * constructed; each later construction replaces it.
 */
package net.brataro.atlassian.aaws.dry;

import net.brataro.atlassian.dry.api.FeatureFlags;

public class StaticComponentAccessor {

    private static FeatureFlags featureFlags;
    
    public StaticComponentAccessor(FeatureFlags featureFlags) {
        StaticComponentAccessor.featureFlags = featureFlags;
    }

    public static FeatureFlags getFeatureFlags() {
        return featureFlags;
    }

}
