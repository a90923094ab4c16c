// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.configuration;

import java.util.Map;

public interface ConfigurationMap extends Map<String, String> {
    boolean getAsBoolean(String key);
}
