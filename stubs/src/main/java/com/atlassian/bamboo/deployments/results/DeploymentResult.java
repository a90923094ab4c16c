// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.deployments.results;

import java.util.Date;

public interface DeploymentResult {
    long getId();

    Long getAgentId();

    String getDeploymentVersionName();

    long getEnvironmentId();

    Date getExecutedDate();

    Date getFinishedDate();

    Date getQueuedDate();

    Date getStartedDate();

    String getReasonSummary();
}
