// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.build.logger;

public interface BuildLogger {
    String addBuildLogEntry(String logString);

    String addErrorLogEntry(String logString);

    void addErrorLogEntry(String logString, Throwable throwable);
}
