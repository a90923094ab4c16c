// Stand-in for Bamboo's host API (not published on Maven Central): the host hands the module
// descriptor to the recipient it creates; getModuleDescriptor() gives it back.
package com.atlassian.bamboo.notification.recipients;

import com.atlassian.bamboo.notification.NotificationRecipient;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;

public abstract class AbstractNotificationRecipient implements NotificationRecipient {
    private NotificationRecipientModuleDescriptor moduleDescriptor;

    public void init(NotificationRecipientModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    public NotificationRecipientModuleDescriptor getModuleDescriptor() {
        return moduleDescriptor;
    }
}
