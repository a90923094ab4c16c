// Stand-in for the API of the separate connector app (not available here).
package net.brataro.atlassian.ifaws.api;

public enum AWSConnectorScope {
    SYSTEM, USER
}
