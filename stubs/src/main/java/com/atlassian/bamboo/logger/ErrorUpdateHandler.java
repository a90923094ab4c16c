// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.logger;

public interface ErrorUpdateHandler {
    void recordError(String error);

    void recordError(String error, Throwable throwable);
}
