// Stand-in for Atlassian SAL's API (not published on Maven Central): no member is called.
package com.atlassian.sal.api.license;

public interface LicenseHandler {
}
