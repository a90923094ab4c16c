// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.resultsummary;

import java.util.Date;

public interface ResultsSummary {
    Long getBuildAgentId();

    Date getBuildCancelledDate();

    Date getBuildCompletedDate();

    Date getBuildDate();

    int getBuildNumber();

    String getBuildTime();

    String getChangesListSummary();

    long getDuration();

    String getDurationDescription();

    int getFormatVersion();

    long getId();

    long getLogSize();

    long getProcessingDuration();

    String getProcessingDurationDescription();

    Date getQueueTime();

    String getReasonSummary();

    String getRelativeBuildDate();

    String getRelativeBuildStartedDate();

    String getRelativeQueueDate();

    int getRestartCount();

    String getShortReasonSummary();

    String getTestSummary();

    long getTimeToFix();
}
