// Stand-in for the API of the separate connector app (not available here): temporary credentials.
package net.brataro.atlassian.ifaws.api;

public class STSCredentialsDTO {
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;

    public STSCredentialsDTO(String accessKeyId, String secretAccessKey, String sessionToken) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
