// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.collections;

import java.util.Map;

public interface ActionParametersMap extends Map<String, Object> {
    String getString(String key);

    String getString(String key, String defaultValue);

    boolean getBoolean(String key);
}
