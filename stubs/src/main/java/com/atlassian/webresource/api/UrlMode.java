// Stand-in for Atlassian's web resource API (not published on Maven Central).
package com.atlassian.webresource.api;

public enum UrlMode {
    ABSOLUTE, RELATIVE, AUTO
}
