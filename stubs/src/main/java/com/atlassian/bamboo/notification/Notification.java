// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.notification;

public interface Notification {
    String getDescription();

    String getEmailSubject() throws Exception;

    String getHtmlEmailContent() throws Exception;

    String getIMContent();

    String getTextEmailContent() throws Exception;

    Object getPojoEvent();
}
