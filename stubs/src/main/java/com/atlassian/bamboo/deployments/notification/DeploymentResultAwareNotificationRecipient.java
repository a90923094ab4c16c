// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.deployments.notification;

import com.atlassian.bamboo.deployments.results.DeploymentResult;

public interface DeploymentResultAwareNotificationRecipient {
    void setDeploymentResult(DeploymentResult deploymentResult);
}
