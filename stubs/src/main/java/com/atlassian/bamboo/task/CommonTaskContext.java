// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.CommonContext;

import java.util.Map;

public interface CommonTaskContext {
    ConfigurationMap getConfigurationMap();

    BuildLogger getBuildLogger();

    Map<String, String> getRuntimeTaskContext();

    CommonContext getCommonContext();
}
