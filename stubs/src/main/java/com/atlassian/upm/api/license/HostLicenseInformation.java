// Stand-in for Atlassian UPM's API (not published on Maven Central): no member is called.
package com.atlassian.upm.api.license;

public interface HostLicenseInformation {
}
