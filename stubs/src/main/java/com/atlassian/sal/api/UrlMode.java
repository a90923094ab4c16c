// Stand-in for Atlassian SAL's API (not published on Maven Central).
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE, RELATIVE, CANONICAL, AUTO
}
