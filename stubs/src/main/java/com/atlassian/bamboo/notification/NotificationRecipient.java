// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.notification;

import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.List;
import java.util.Map;

public interface NotificationRecipient {
    void init(String configurationData);

    String getRecipientConfig();

    void populate(Map<String, String[]> params);

    ErrorCollection validate(Map<String, String[]> params);

    String getEditHtml();

    String getViewHtml();

    List<NotificationTransport> getTransports();

    interface RequiresPlan {
        void setPlan(ImmutablePlan plan);
    }

    interface RequiresResultSummary {
        void setResultsSummary(ResultsSummary resultsSummary);
    }
}
