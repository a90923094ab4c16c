// Stand-in for the API of the separate connector app (not available here): a marker the plug-in
// looks up by name to learn whether the app is installed.
package net.brataro.atlassian.ifaws.api;

public interface AWSConnectorService {
}
