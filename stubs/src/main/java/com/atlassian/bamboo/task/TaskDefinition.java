// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.task;

import java.util.Map;

public interface TaskDefinition {
    Map<String, String> getConfiguration();
}
