// Stand-in for Atlassian UPM's API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();
}
