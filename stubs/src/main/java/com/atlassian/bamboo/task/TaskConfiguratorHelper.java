// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;

import java.util.Map;

public interface TaskConfiguratorHelper {
    void populateContextWithConfiguration(Map<String, Object> context, TaskDefinition taskDefinition, Iterable<String> keys);

    void populateTaskConfigMapWithActionParameters(Map<String, String> config, ActionParametersMap params, Iterable<String> keys);
}
