// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.plan.cache;

public interface ImmutablePlan {
    Long getAverageBuildDuration();

    String getBuildKey();

    String getBuildName();

    String getCurrentStatus();

    String getDescription();

    Integer getFirstBuildNumber();

    long getId();

    String getKey();

    Integer getLastBuildNumber();

    Long getMasterId();

    String getName();
}
